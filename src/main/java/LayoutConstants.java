/**
 * Screen positions of the guild's city map: per city the (x, y) of the right arrow (drawn from x
 * to the right, centred on y), with the left arrow 36 pixels before it. Each pair flanks the
 * city's marker on the map band (res/sprites.txt /2#4), whose centres are at (151, 40), (200, 40)
 * and (254, 40) inside the tap spots of GameCanvas.handleMissionInput.
 */
interface LayoutConstants {

    /**
     * Read two at a time in city order: city i uses indices 2i and 2i + 1, so city 1's right arrow
     * is at (212, 40) and its left arrow at (176, 40).
     */
    int[] arrowPositions = {164, 40, 212, 40, 266, 40};
}
