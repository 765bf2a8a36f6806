/**
 * Constant tables of the assassins guild: the contracts of each city, the experience of each
 * rank, the text ids of block 8, and the starting experience of an assassin freed in a level.
 */
interface Assets {

    /**
     * Per city, 8 contracts of 4 values: difficulty icons (0..5), unused, experience reward, extra
     * difficulty. Success chance = 100 * team power / (5 * icons + extra), where team power is the
     * sum of rank + 1 over the team (2..25, as rank-5 assassins are not sent). Every divisor lies
     * in 6..30, so one new assassin can fail anywhere, and even five rank-4 assassins can fail the
     * last three contracts of the third city.
     */
    int[][] MISSION_DATA = {
        {1, 0, 20, 1,   1, 0, 25, 3,   1, 0, 30, 5,   2, 0, 35, 0,
         2, 0, 40, 2,   2, 0, 45, 4,   3, 0, 50, 0,   3, 0, 60, 3},
        {2, 0, 60, 3,   2, 0, 70, 5,   3, 0, 80, 1,   3, 0, 90, 3,
         3, 0, 100, 5,  4, 0, 110, 0,  4, 0, 120, 2,  4, 0, 130, 4},
        {3, 0, 140, 5,  4, 0, 150, 1,  4, 0, 160, 3,  4, 0, 180, 5,
         5, 0, 200, 0,  5, 0, 220, 2,  5, 0, 240, 4,  5, 0, 260, 5},
    };

    /** Experience at which ranks 1..5 begin; the last value is also the experience cap. */
    short[] RANK_EXPERIENCE = {0, 100, 300, 600, 1000};

    /** Block 8 id of each city's name; its description is the next id. */
    short[] cityTextIds = {0, 2, 4};

    /** Block 8 id of each contract's name: contract k of city c is 6 + 8c + k. */
    short[][] contractTextIds = {
        {6, 7, 8, 9, 10, 11, 12, 13},
        {14, 15, 16, 17, 18, 19, 20, 21},
        {22, 23, 24, 25, 26, 27, 28, 29},
    };

    /** Starting experience of an assassin freed in level 0..6 (ranks 1, 1, 2, 2, 3, 3, 4). */
    int[] levelExperience = {0, 50, 100, 200, 300, 450, 600};
}
