/*
 * Holds a static table of waypoint paths read from a stream and answers movement queries against
 * it. load must run first; after that, callers pass a route index plus point indices to getX,
 * getY, setDirection, hitTest and step. Each moving object keeps its own current point, next point
 * and direction, and only the route table is shared. A typical cycle aims the object with
 * setDirection, waits until hitTest reports arrival, then asks step for the following point.
 */
package game;

import app.core.FixedPoint;
import app.core.GameUtil;
import java.io.InputStream;

public final class Route
{

	/**
	 * Stepping rule read from the stream: 1 goes back and forth, 2 jumps to a random point and
	 * back to point 0, 3 loops. Any other value makes step keep the current point.
	 */
	private byte mode;
	/**
	 * Interleaved coordinates: x of point k at 2k, y at 2k+1, so the point count is length >> 1.
	 */
	private int[] points;
	private static Route[] routes;

	public Route()
	{
	}

	private Route(byte mode, byte coords)
	{
		this.mode = mode;
		this.points = new int[coords<<1];
	}

	public static void load(InputStream in)
	{
		try
		{
			// Cleared first, so a zero or negative count (or end of stream) leaves no routes at
			// all.
			routes = null;

			int routesAmount;
			if((routesAmount = in.read()) <= 0)
			{
				return;
			}

			routes = new Route[routesAmount];

			for(int i = 0; i < routesAmount; ++i)
			{
				byte mode = (byte)in.read();
				byte coordsAmount = (byte)in.read();

				// An entry with a non-positive mode or point count stays null in the table.
				if(mode <= 0 || coordsAmount <= 0)
				{
					continue;
				}

				routes[i] = new Route(mode,coordsAmount);

				if(routes[i] != null)
				{
					for(int j = 0; j < coordsAmount; j++)
					{

						short coordX = GameUtil.readShort(in);
						short coordY = GameUtil.readShort(in);

						routes[i].points[j << 1] = coordX;
						routes[i].points[j << 1 | 1] = coordY;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public static boolean hitTest(int routeIndex, int x, int y, int routePointIndex, int nextRoutePointIndex, int offsetX, int offsetY)
	{
		boolean reachedX = false;
		boolean reachedY = false;


		// Offsets shift both ends of the segment, so the test runs in the caller's coordinate
		// space rather than the stored one.
		int targetX = routes[routeIndex].points[nextRoutePointIndex<<1]+offsetX;
		int targetY = routes[routeIndex].points[(nextRoutePointIndex<<1)+1]+offsetY;
		int fromX = routes[routeIndex].points[routePointIndex<<1]+offsetX;
		int fromY = routes[routeIndex].points[(routePointIndex<<1)+1]+offsetY;

		// An axis counts as reached once the position equals or passes the target in the from-to
		// direction; e.g. from 10 to 50, x = 52 passes. When from equals target on an axis, only
		// an exact match counts.
		if (x == targetX || (fromX < targetX && x >= targetX) || (fromX > targetX && x <= targetX))
		{
			reachedX = true;
		}
		if (y == targetY || (fromY < targetY && y >= targetY) || (fromY > targetY && y <= targetY))
		{
			reachedY = true;
		}

		if (reachedX && reachedY)
		{
			return true;
		}
		return false;
	}

	public static int step(int routeIndex, int routePointIndex, int objDir)
	{
		switch (routes[routeIndex].mode)
		{
		// With 4 points, index 3 returns 2 and index 0 returns 1. Between the ends, objDir 0 moves
		// forward and 1 moves back; any other objDir falls through and keeps the index.
		case 1: // back and forth along the route
			if (routePointIndex == 0)
			{
				return 1;
			}
			else if (((routes[routeIndex].points.length)>>1) - 1 == routePointIndex)
			{
				return ((routes[routeIndex].points.length)>>1) - 2;
			}
			if (objDir == 0)
			{
				return routePointIndex + 1;
			}
			if (objDir == 1)
			{
				return routePointIndex - 1;
			}
			break;
		case 2: // random point, returning to the first one in between
			if (routePointIndex == 0)
			{
				// Picks one of points 1 to n-1; with a single point the modulus is zero and the
				// division throws.
				return Math.abs(GameUtil.random.nextInt()) % ((routes[routeIndex].points.length>>1) - 1) + 1;
			}
			return 0;
		case 3: // loop back to the first point
			if (((routes[routeIndex].points.length>>1) - 1) == routePointIndex)
			{
				return 0;
			}
			else
			{
				return routePointIndex + 1;
			}
		}


		return routePointIndex;
	}

	public static int getX(int routeIndex,int routePointIndex)
	{
		return routes[routeIndex].points[routePointIndex<<1];
	}

	public static int getY(int routeIndex,int routePointIndex)
	{
		return routes[routeIndex].points[routePointIndex<<1 | 1];
	}

	/**
	 * Each axis gets speed when the coordinate grows from i to j, minusSpeed when it shrinks, and
	 * zero when it is equal.
	 */
	public static void setDirection(int routeIndex, int i, int j, FixedPoint velX, FixedPoint velY, FixedPoint speed, FixedPoint minusSpeed)
	{
		// Returns without touching either velocity when any argument is null.
		if (velX == null || velY == null || speed == null || minusSpeed == null)
		{
			return;
		}

		// Both axes are cleared first, so an axis whose coordinates are equal stays at zero.
		velX.copyFrom(FixedPoint.ZERO);
		velY.copyFrom(FixedPoint.ZERO);


		if(routes[routeIndex].points[i<<1] < routes[routeIndex].points[j<<1])
		{
			velX.copyFrom(speed);
		}
		else if(routes[routeIndex].points[i<<1] > routes[routeIndex].points[j<<1])
		{
			velX.copyFrom(minusSpeed);
		}

		if(routes[routeIndex].points[i<<1 | 1] < routes[routeIndex].points[j<<1 | 1])
		{
			velY.copyFrom(speed);
		}
		else if(routes[routeIndex].points[i<<1 | 1] > routes[routeIndex].points[j<<1 | 1])
		{
			velY.copyFrom(minusSpeed);
		}
	}

}
