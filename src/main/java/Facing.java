/**
 * Holds x, y and an item (-1 when unset); getDirection maps side 2 to 2, 3 to 0, anything else to
 * 3.
 */
public final class Facing {
	int x;
	int y;
	int item = -1;

	public static int getDirection(int side) {
		if (side == 2)
			return 2;
		if (side == 3)
			return 0;
		return 3;
	}

}
