/*
 * Tracks an object's progress along a level's guide path, made of a root point list plus side
 * branches that leave it at one root point and rejoin after another. load fills the static root;
 * reset or load sets the cursor (current path, point index). Each frame, advance checks whether
 * the object's box has passed the next point and, if so, moves the cursor via transition, which
 * may arm a pending branch that advance tests first on later calls. getState and classify then
 * read the direction of the segment under the cursor, and boxes widen each interior point into
 * catch areas sized by the tolerances.
 */
package game;

import app.core.AppState;
import app.core.FixedPoint;
import app.core.GameUtil;
import java.io.InputStream;

public final class Zone
{

	/**
	 * Set through setTolerance and read by readLevel when boxes are built, so it must be set
	 * before load to take effect.
	 */
	private static short toleranceX;
	private static short toleranceY;
	/**
	 * One box per interior point: boxes[i] is {x, y, width, height} around point i+1.
	 */
	private short[][] boxes;

	/**
	 * Point index in the current path; it starts at 1 because the first segment ends at point 1.
	 */
	private static byte index;

	private static Zone root;
	/**
	 * Root exists from class initialisation, so load and reset never meet a null root.
	 */
	private static Zone current = root = new Zone();
	/**
	 * Branch whose first point is being watched alongside the root path.
	 */
	private static Zone pending = null;

	/** Root point index at which this branch begins */
	private byte startPoint;
	/** Root point index after which this branch rejoins the root path */
	private byte rejoinPoint;
	private short[] coords;
	private Zone[] children;

	public Zone()
	{
	}

	public static void reset()
	{
		current = root;
		index = 1;
		pending = null;
	}

	public static void load(InputStream in, int[] levelOffsetsY)
	{
		try
		{
			// Zones
			root.clear();
			int rootZonesAmount;
			if ((rootZonesAmount = in.read()) <= 0)
			{
				return;
			}
			root.readLevel(in, rootZonesAmount);

			index = 1;
			current = root;
			int subZonesAmount;
			if ((subZonesAmount = in.read()) <= 0)
			{
				return;
			}
			pending = null;
			// Each branch record holds its start point, rejoin point, point count and then the
			// points.
			root.children = new Zone[subZonesAmount];
			for (int i = 0; i < root.children.length; ++i)
			{
				root.children[i] = new Zone();
				root.children[i].startPoint = (byte)in.read();
				root.children[i].rejoinPoint = (byte)in.read();
				int coordsAmount = in.read();
				root.children[i].readLevel(in, coordsAmount);
			}
		}
		catch (Exception e)
		{
		}
	}

	public static int advance(int objectXLeft, int objectYTop, int objectWidth, int objectHeight)
	{
		if (pending != null)
		{
			// A branch with fewer than two points can never be entered, so it is dropped.
			if (pending.relation(1) == -1) // Caso a pendente seja do tipo inválida
			{
				pending = null;
			}
			else if (isInside(objectXLeft, objectYTop, objectWidth, objectHeight, pending, 1)) // Encontrou a zona do tipo pendente
			{
				current = pending;
				index = 1;
				pending = null;
				return transition();
			}
		}

		// -1 means the path has no point at index, so the route is finished.
		if (current.relation(index) == -1) // Caso a corrente seja do tipo inválida
		{
			return -1; // Inválida
		}
		if (isInside(objectXLeft, objectYTop, objectWidth, objectHeight, current, index)) // Encontrou a zona do tipo corrente
		{
			return transition();
		}

		// -2 means no point was crossed this call.
		return -2;
	}

	private static boolean isInside(int objectXLeft, int objectYTop, int objectWidth, int objectHeight, Zone zone, int index)
	{
		int relationType;
		boolean inside = false;

		// First test: has the object crossed the target point along the arriving segment's
		// direction? E.g. relation 1 with point y 200 is met once top + height >= 200.
		if ((relationType = zone.relation(index)) == 0)
		{
			if (objectYTop <= zone.coords[(index<<1) | 1])
			{
				inside = true;

			}
		}
		else if (relationType == 1)
		{
			if (objectYTop + objectHeight >= zone.coords[(index<<1) | 1])
			{
				inside = true;

			}
		}
		else if (relationType == 2)
		{
			if (objectXLeft + objectWidth >= zone.coords[index<<1])
			{
				inside = true;

			}
		}
		else if (relationType == 3)
		{
			if (objectXLeft <= zone.coords[index<<1])
			{
				inside = true;
			}
		}
		else if (relationType == -1)
		{
			return false;
		}

		if (inside)
		{
			return true;
		}
		else if (LevelManager.rectOverlap(objectXLeft, objectYTop, objectWidth, objectHeight, zone.coords[index<<1], zone.coords[(index<<1) | 1], 1, 1))
		{
			return true;
		}
		else if (Actor.isBossFight() && current.equals(root) && (zone.relation(index + 2)) == -1)
		{
			return false;
		}

		// Otherwise the box for this point, chosen by the leaving segment, is tried; the cross
		// axis must lie strictly inside it. When no leaving segment exists, nothing matches and
		// the result stays false.
		switch (zone.relation(index + 1))
		{
		case 0:
			if (objectYTop <= zone.boxes[index - 1][1] + zone.boxes[index - 1][3])
			{
				if (objectXLeft > zone.boxes[index - 1][0] && objectXLeft + objectWidth < zone.boxes[index - 1][0] + zone.boxes[index - 1][2])
				{
					inside = true;
				}
			}
			break;
		case 1:
			if (objectYTop + objectHeight >= zone.boxes[index - 1][1])
			{
				if (objectXLeft > zone.boxes[index - 1][0] && objectXLeft + objectWidth < zone.boxes[index - 1][0] + zone.boxes[index - 1][2])
				{
					inside = true;
				}
			}
			break;
		case 2:
			if (objectXLeft + objectWidth >= zone.boxes[index - 1][0])
			{
				if (objectYTop > zone.boxes[index - 1][1] && objectYTop + objectHeight < zone.boxes[index - 1][1] + zone.boxes[index - 1][3])
				{
					inside = true;
				}
			}
			break;
		case 3:
			if (objectXLeft <= zone.boxes[index - 1][0] + zone.boxes[index - 1][2])
			{
				if (objectYTop > zone.boxes[index - 1][1] && objectYTop + objectHeight < zone.boxes[index - 1][1] + zone.boxes[index - 1][3])
				{
					inside = true;
				}
			}
			break;
		}

		return inside;
	}

	/**
	 * A child whose startPoint equals the point just reached becomes pending. An exhausted branch
	 * resumes the root at point rejoinPoint+1. Returns -2 while a branch is pending.
	 */
	private static int transition()
	{
		Zone zone;
		zone = null;
		if (current.equals(root))
		{
			if (root.children != null && root.children.length != 0)
			{
				for (int i = 0; i < root.children.length; ++i)
				{
					if (root.children[i].startPoint == index)
					{
						zone = root.children[i];
						break;
					}
				}
			}
		}
		// Cleared when no branch starts here, so a stale pending branch never outlives its start
		// point.
		pending = zone;

		// The root cursor still advances when a branch is armed, so advance keeps testing both
		// paths and whichever the object reaches first wins.
		if ((current.relation(++index)) == -1 && !current.equals(root))
		{
			// An exhausted branch resumes the root at the segment after rejoinPoint.
			index = (byte)(current.rejoinPoint + 1);
			current = root;
		}

		if (pending == null)
		{
			return current.relation(index);
		}

		return -2;
	}

	public static int getState()
	{
		return current.relation(index);
	}

	/**
	 * Direction of the segment from point coordIndex-1 to coordIndex: 0 for same x with y
	 * decreasing, 1 for same x otherwise, 3 when x decreases, 2 when x grows (diagonals included).
	 */
	private int relation(int coordIndex)
	{
		if ((coords.length) <= coordIndex<<1) // Sem pontos suficientes
			return -1;
		if (coords[coordIndex<<1] == coords[(coordIndex - 1)<<1])
		{
			if (coords[(coordIndex<<1) | 1] < coords[((coordIndex - 1)<<1) | 1])
				return 0;
			return 1;
		}
		if (coords[coordIndex<<1] < coords[(coordIndex - 1)<<1])
			return 3;
		return 2;
	}

	public static void setTolerance(int deltaX, int deltaY)
	{
		// Tolerances are stored ten times the arguments, e.g. 3 gives 30.
		toleranceX = (short)(deltaX * 10);
		toleranceY = (short)(deltaY * 10);
	}

	/**
	 * Returns 0 inside the band around the current point or when the path is over. On vertical
	 * segments it returns 2 left of the band and 1 right of it; on horizontal segments it returns
	 * 3 above and 4 below. E.g. point x 100, tolerance 30, posX 65 gives 2.
	 */
	public static byte classify(int posX, int posY)
	{
		int deltaX = toleranceX;
		int deltaY = toleranceY;

		if (Actor.isBossFight() && current.equals(root) && current.relation(index + 1) == -1)
		{
			// On the last root segment during a boss fight, the band widens to half the screen.
			deltaX = AppState.screenWidth >> 1;
			deltaY = AppState.screenHeight >> 1;
		}

		switch (current.relation(index))
		{
		case 0:
		case 1:
			if (posX <= current.coords[index<<1] - deltaX)
				return 2;
			if (posX >= current.coords[index<<1] + deltaX)
				return 1;
			break;
		case 2:
		case 3:
			if (posY <= current.coords[(index<<1) | 1] - deltaY)
				return 3;
			if (posY >= current.coords[(index<<1) | 1] + deltaY)
				return 4;
			break;
		}
		return 0;
	}

	public static int getCount()
	{
		return root.coords.length >> 1;
	}

	/**
	 * idx indexes the interleaved array directly: even values are x, odd values are y.
	 */
	public static int getValue(int idx)
	{
		if (root == null)
			return 0;
		return root.coords[idx];
	}

	public static int getY(int coordIdx, int l)
	{
		return current.coords[(coordIdx<<1) | 1];
	}

	public static int getOffsetX(int l)
	{
		return (current.coords[0] - LevelManager.scrollX);
	}

	/**
	 * Both offsets are relative to the current path's first point and the scroll position.
	 */
	public static int getOffsetY(int l)
	{
		return (current.coords[1] - LevelManager.scrollY);
	}

	public static void centerOn(FixedPoint refX, FixedPoint refY)
	{
		refX.setValue(current.coords[0] - (AppState.screenWidth >> 1));
		// Vertical reference is screenHeight minus a quarter, e.g. 320 gives 240, placing the
		// point three quarters down the screen.
		refY.setValue(current.coords[1] - (AppState.screenHeight - (AppState.screenHeight >> 2)));
	}

	private void clear()
	{
		coords = null;
		startPoint = -1;
		if (children != null)
		{
			for (int i = 0; i < children.length; ++i)
			{
				children[i].clear();
			}
			children = null;
		}
	}

	private void readLevel(InputStream in, int coordAmount)
	{
		int i;

		coords = new short[coordAmount<<1];
		// Fewer than two points makes this size negative and throws, which load catches.
		boxes = new short[coordAmount - 2][];

		for (i = 0; i < coordAmount; ++i)
		{
			coords[i<<1] = GameUtil.readShort(in);
			coords[(i<<1) | 1] = GameUtil.readShort(in);
		}

		// First switch places the box on the segment arriving at point i+1. Second switch then
		// offsets it along the leaving segment, clamped to the tolerance and 10 thick.
		for (i = 0; i < coordAmount - 2; ++i)
		{
			boxes[i] = new short[4];
			switch (relation(i + 1))
			{
			case 0:
				boxes[i][1] = coords[(i + 1<<1) | 1];
				boxes[i][3] = toleranceY;
				break;
			case 1:
				boxes[i][1] = (short)(coords[(i + 1<<1) | 1] - toleranceY);
				boxes[i][3] = toleranceY;
				break;
			case 2:
				boxes[i][0] = (short)(coords[i + 1<<1] - toleranceX);
				boxes[i][2] = toleranceX;
				break;
			case 3:
				boxes[i][0] = coords[i + 1<<1];
				boxes[i][2] = toleranceX;
				break;
			}
			switch (relation(i + 2))
			{
			case 0:
				int fatias;
				// E.g. tolerance 30, y 200 then 180: 20 gives box y 180; a 100 gap clamps to 30,
				// giving 170.
				if ((fatias = Math.abs(coords[(i+1<<1) | 1] - coords[(i+2<<1) | 1])) > toleranceY) // Se a distância for
					// maior que a
					// tolerância
				{
					fatias = toleranceY;
				}
				boxes[i][1] = (short)(coords[(i+1<<1) | 1] - fatias);
				boxes[i][3] = 10;
				break;
			case 1:
				if ((fatias = Math.abs(coords[(i+1<<1) | 1] - coords[(i+2<<1) | 1])) > toleranceY)
				{
					fatias = toleranceY;
				}
				boxes[i][1] = (short)((coords[(i+1<<1) | 1] + (fatias - 10)));
				boxes[i][3] = 10;
				break;
			case 2:
				if ((fatias = Math.abs(coords[i+1<<1] - coords[i+2<<1])) > toleranceX)
				{
					fatias = toleranceX;
				}
				boxes[i][0] = (short)((coords[i+1<<1] + (fatias - 10)));
				boxes[i][2] = 10;
				break;
			case 3:
				if ((fatias = Math.abs(coords[i+1<<1] - coords[i+2<<1])) > toleranceX)
				{
					fatias = toleranceX;
				}
				boxes[i][0] = (short)(coords[i+1<<1] - fatias);
				boxes[i][2] = 10;
				break;
			}
		}
	}
}
