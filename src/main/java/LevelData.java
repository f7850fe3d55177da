/**
 * The score that earns all five stars on each level of the three worlds; a good run scores about
 * this much, and three fifths of it gives three stars.
 */
public final class LevelData {
   public static final int[][] targetScores = new int[][]{
      {1200, 1350, 1850, 2050, 1350, 2150, 1900, 2000, 2200, 2250},
      {2100, 2200, 2300, 1750, 2700, 2100, 2650, 2350, 2750, 3000},
      {2300, 2550, 2600, 2800, 2750, 3250, 2450, 3100, 2650, 2850}
   };
}
