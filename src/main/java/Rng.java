import java.util.Random;

public class Rng
{
	//	the canvas size, set by Game, and the width of the rating bars
	public static int screenWidth;
	public static int screenHeight;
	public static int barWidth;
	public static boolean hintsEnabled;

	private static Random random = new Random();

	//	0 to n - 1
	public static int nextInt( int n )
	{
		// n must be positive, else Random throws IllegalArgumentException.
		return Rng.random.nextInt( n );
	}
}
