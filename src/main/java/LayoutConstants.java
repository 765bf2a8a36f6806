/**
 * Screen positions of the guild's city map: per city the (x, y) of the right arrow, with the
 * left arrow 36 pixels before it. The pair sits right of the city name box (10, 73, 125, 16).
 */
interface LayoutConstants {

    int[] arrowPositions = {181, 73, 181, 73, 181, 73};
}
