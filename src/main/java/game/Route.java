package game;

import app.core.FixedPoint;
import app.core.GameUtil;
import java.io.InputStream;

/**
 * Points are stored interleaved, so point k is at points[2k] (x) and points[2k+1] (y).
 */
public final class Route
{

	private byte mode;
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
			// Cleared first so that an empty or failed load leaves no table from an earlier level.
			routes = null;

			int routesAmount;
			// in.read() returns -1 at end of stream, which also counts as no routes.
			if((routesAmount = in.read()) <= 0)
			{
				return;
			}

			routes = new Route[routesAmount];

			for(int i = 0; i < routesAmount; ++i)
			{
				byte mode = (byte)in.read();
				byte coordsAmount = (byte)in.read();

				// Counts are signed bytes, so values above 127 are negative; such a slot stays
				// null.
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

	/**
	 * True once (x, y) has reached or passed the target point nextRoutePointIndex on both axes,
	 * moving from routePointIndex. Example: from x=10 to x=50, x=60 counts as reached. If both
	 * points share an axis value, only an exact match passes on that axis.
	 */
	public static boolean hitTest(int routeIndex, int x, int y, int routePointIndex, int nextRoutePointIndex, int factorX, int factorY)
	{
		boolean xAxes = false;
		boolean yAxes = false;


		int coordXRoute = routes[routeIndex].points[nextRoutePointIndex<<1]+factorX;
		int coordYRoute = routes[routeIndex].points[(nextRoutePointIndex<<1)+1]+factorY;
		int coordXRouteNext = routes[routeIndex].points[routePointIndex<<1]+factorX;
		int coordYRouteNext = routes[routeIndex].points[(routePointIndex<<1)+1]+factorY;

		if (x == coordXRoute || (coordXRouteNext < coordXRoute && x >= coordXRoute) || (coordXRouteNext > coordXRoute && x <= coordXRoute))
		{
			xAxes = true;
		}
		if (y == coordYRoute || (coordYRouteNext < coordYRoute && y >= coordYRoute) || (coordYRouteNext > coordYRoute && y <= coordYRoute))
		{
			yAxes = true;
		}

		if (xAxes && yAxes)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the next point index. Unknown modes and objDir values other than 0 or 1 keep the
	 * index.
	 */
	public static int step(int routeIndex, int routePoinIndex, int objDir)
	{
		switch (routes[routeIndex].mode)
		{
		case 1: // back and forth along the route
			if (routePoinIndex == 0)
			{
				return 1;
			}
			else if (((routes[routeIndex].points.length)>>1) - 1 == routePoinIndex)
			{
				// With n points, the last index n-1 turns back to n-2.
				return ((routes[routeIndex].points.length)>>1) - 2;
			}
			if (objDir == 0)
			{
				return routePoinIndex + 1;
			}
			if (objDir == 1)
			{
				return routePoinIndex - 1;
			}
			break;
		case 2: // random point, returning to the first one in between
			if (routePoinIndex == 0)
			{
				// With 4 points this picks 1 to 3, never 0.
				return Math.abs(GameUtil.random.nextInt()) % ((routes[routeIndex].points.length>>1) - 1) + 1;
			}
			return 0;
		case 3: // loop back to the first point
			if (((routes[routeIndex].points.length>>1) - 1) == routePoinIndex)
			{
				return 0;
			}
			else
			{
				return routePoinIndex + 1;
			}
		}


		return routePoinIndex;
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
	 * Each axis gets vitX when the coordinate grows from i to j, vitY when it shrinks, and zero
	 * when it is equal.
	 */
	public static void setDirection(int routeIndex, int i, int j, FixedPoint fixedX, FixedPoint fixedY, FixedPoint vitX, FixedPoint vitY)
	{
		if (fixedX == null || fixedY == null || vitX == null || vitY == null)
		{
			return;
		}

		fixedX.copyFrom(FixedPoint.ZERO);
		fixedY.copyFrom(FixedPoint.ZERO);


		if(routes[routeIndex].points[i<<1] < routes[routeIndex].points[j<<1])
		{
			fixedX.copyFrom(vitX);
		}
		else if(routes[routeIndex].points[i<<1] > routes[routeIndex].points[j<<1])
		{
			fixedX.copyFrom(vitY);
		}

		if(routes[routeIndex].points[i<<1 | 1] < routes[routeIndex].points[j<<1 | 1])
		{
			fixedY.copyFrom(vitX);
		}
		else if(routes[routeIndex].points[i<<1 | 1] > routes[routeIndex].points[j<<1 | 1])
		{
			fixedY.copyFrom(vitY);
		}
	}

}
