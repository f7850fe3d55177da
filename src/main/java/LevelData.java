/**
 * The score that earns all five stars on each level of the three worlds; a good run scores about
 * this much, and three fifths of it gives three stars.
 */
public final class LevelData {
   /**
    * Rows are worlds and columns levels: targetScores[1][3] is 1750.
    */
   public static final int[][] targetScores = new int[][]{
      {1250, 1450, 1850, 2050, 1550, 2150, 1900, 2000, 2200, 2450},
      {2100, 2250, 2400, 1750, 2750, 2350, 2600, 2350, 2750, 3050},
      {2300, 2600, 2600, 2600, 2750, 3250, 2450, 3100, 2600, 2800}
   };
}
