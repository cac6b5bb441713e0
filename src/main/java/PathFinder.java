import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Random;

/**
 * Path finding class
 */
public class PathFinder {

	/**
	 * A negative value here makes the next findPath call choose a new start cell before searching.
	 */
	public int currentX = -1;
	public int currentY = -1;

	public int centerX;
	public int centerY;

	public byte[][] path = null;
	public int pathIndex = 0;
	public int pathLength = 0;

	public byte direction = 3;

	/** Distance from start to destination */
	public int steps = -1;

	private int lastX = 0;
	private int lastY = 0;

	private byte[][] map = null;

	/**
	 * Shared by all instances. 0x5a marks a blocked cell, 0 a free one, and values from 100 upward
	 * the search level at which a cell was reached.
	 */
	public static byte[][] visitMap = null;

	public static int width;
	public static int height;

	private int[] sortedCells = null;
	private short[] levelEnds = {0, 0, 0, 0};

	public Snake snake = null;

	public static Random random = new Random();
	public static long lastRandom = -1L;

	public PathFinder(Snake snake, byte[][] map) {

		this.snake = snake;
		this.map = map;

		width = map[0].length;
		height = map.length;

		this.centerX = width / 2;
		centerY = height / 2;

		if (visitMap == null) {
			visitMap = new byte[height][width];
		} else {
			clearVisited();
		}

		try {
			ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bAOS);

			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					// Only map cells equal to -1 are free; every other tile value blocks.
					if (map[y][x] != -1) {
						visitMap[y][x] = (byte)0x5a;
					} else {
						visitMap[y][x] = 0;
						// Packs a free cell into 24 bits: y in bits 0-7, x in bits 8-15 and the
						// free-neighbour count in bits 16-23. For example, x=3, y=5 with 2 free
						// neighbours gives 0x020305.
						int val = ((byte)x << 8) & 0xff00;
						val += (byte)y & 0xff;
						int count = 0;

						for(int d = 0; d < Snake.dirOffsets.length; d++) {
							int nx = x + Snake.dirOffsets[d][0];
							int ny = y + Snake.dirOffsets[d][1];
							if (nx > -1 && ny > -1 && nx < width && ny < height) {
								// Counts the free neighbours in the map, the ones the scan has
								// not reached yet too.
								if (map[ny][nx] == -1) count++;
							}
						}
						val += ( ( (byte)count << 16 ) & 0xff0000);
						out.writeInt(val & 0xffffff);
					}
				}
			}
			out.close();
			bAOS.close();
			byte[] bytes = bAOS.toByteArray();

			// One int per free cell, four bytes each.
			sortedCells = new int[bytes.length / 4];

			ByteArrayInputStream bAIS = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(bAIS);

			int i = 0;
			int b = 1;

			// Reading stops when the stream throws EOFException after the last int.
			try {
				while (b > -1) {
					b = in.readInt() & 0xffffff;
					sortedCells[i++] = b;
				}

			} catch (EOFException e) {}
			in.close();
			bAIS.close();

			boolean sorted = false;
			levelEnds = new short[] {0,0,0,0};

			// Bubble sort by neighbour count, ascending. It swaps only on a strictly smaller
			// count, so cells with equal counts keep their row-major order.
			while (!sorted) {
				sorted = true;
				for (i = 1; i < sortedCells.length; i++) {
					int cell = sortedCells[i] & 0xffffff;
					int neighbours = (cell >> 16) & 0xff;

					if (neighbours < ((sortedCells[i - 1] >> 16) & 0xff)) {
						sortedCells[i] = sortedCells[i - 1];
						sortedCells[i - 1] = cell;
						sorted = false;
					}
				}
			}

			// Leaves levelEnds[c - 1] holding the last index of a cell with c free neighbours.
			for (i = 0; i < sortedCells.length; i++) {
				int neighbours = (sortedCells[i] >> 16) & 0xff;
				try {
					if (neighbours > 0 && i > levelEnds[neighbours - 1]) {
						levelEnds[neighbours - 1] = (short)i;
					}
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a path on the visit map, following it until the -1 terminator.
	 */
	public void markPath(int startX, int startY, byte[] path, int start, int end) {

		int lx = startX;
		int ly = startY;

		visitMap[ly][lx] = (byte)0x5a;

		int i = start;

		while (true) {
			if (path[i] == -1) {
				break;
			} else {
				// Tiles 50..59 are links; continue from the linked tile
				if (map[ly][lx] / 10 * 10 == 50) {
					visitMap[ly][lx] = 0;
					int[] coords = snake.world.findLink(lx, ly);
					lx = coords[0];
					ly = coords[1];
				} else {
					visitMap[ly][lx] = (byte)0x5a;
				}
				
				lx += Snake.dirOffsets[path[i]][0];
				ly += Snake.dirOffsets[path[i]][1];

				i++;

				if (i == path.length) {
					i = 0;
				}
			}
		}
		
		endX = lx;
		endY = ly;
	}

	public int endX = 0;
	public int endY = 0;

	public void clearEndMark() {
		visitMap[endY][endX] = 0;
	}
	
	/**
	 * Reset path finding grid
	 */
	public final static void resetGrid() {
		visitMap = null;
	}

	public final byte computeStep(int targetX, int targetY) {
		return findPath(targetX, targetY, 4);
	}

	public int nextX = -1;
	public int nextY = -1;

	/**
	 * Main path finding method. Searches from the current start cell towards
	 * (endX, endY), retrying from the farthest reached cell up to searchDepth times.
	 * 
	 * @return always 0
	 */
	public byte findPath(int endX, int endY, int searchDepth) {

		if (currentX < 0 || currentY < 0) {
			visitMap[endY][endX] = 0;

			this.currentX = lastX;
			this.currentY = lastY;

			int targetTileX = -1;
			int targetTileY = -1;

			if (MainCanvas.instance.game != null && MainCanvas.instance.game.board != null && MainCanvas.instance.game.board.player != null) {
				targetTileX = MainCanvas.instance.game.board.player.tileX;
				targetTileY = MainCanvas.instance.game.board.player.tileY;
			}

			chooseStart: {
				// Start from the target's tile when it is usable
				if (MainCanvas.instance.game != null && MainCanvas.instance.game.board != null && MainCanvas.instance.game.board.player != null
						&& (this.currentX != targetTileX || this.currentY != targetTileY)
						&& (MainCanvas.instance.game.mode == 2 || MainCanvas.instance.game.mode == 0 || MainCanvas.instance.game.mode == 4)
						&& targetTileX > 0 && targetTileY > 0) {
					if (GameMap.tiles[targetTileY][targetTileX] != -1) {
						this.currentX = targetTileX;
						this.currentY = targetTileY;
						break chooseStart;
					}
				}
				// Otherwise pick a random free cell, trying at most 8 times
				for (int tries = 0; (this.currentX == lastX && this.currentY == lastY || visitMap[this.currentY][this.currentX] == 0x5a) && tries < 8; tries++) {
					// The range runs from the last cell with 3 free neighbours up to, but not
					// including, the last cell with 4. A map with no such range draws from all
					// free cells.
					int index = levelEnds[3] > levelEnds[2] ? randomInRange(levelEnds[2], levelEnds[3]) : randomInRange(0, sortedCells.length);
					this.currentX = sortedCells[index] >> 8 & 0xff;
					this.currentY = sortedCells[index] & 0xff;
				}
			}

			lastX = this.currentX;
			lastY = this.currentY;

			this.centerX = endX;
			this.centerY = endY;
		}

		// The start is level 100 and its neighbours get 101, so a cell's value minus 100 is
		// its distance in steps. A retry's start is labelled here too.
		visitMap[this.currentY][this.currentX] = 100;

		this.centerX = endX;
		this.centerY = endY;

		boolean found = false;
		int step = 101;
		// Each frontier holds at most 50 cells. Coordinates are stored as bytes, so x and y must
		// fit in a byte.
		byte[][] cells = new byte[50][2];
		byte[][] tempCells = new byte[50][2];

		int stepX = this.currentX;
		int stepY = this.currentY;

		cells[0][0] = (byte) stepX;
		cells[0][1] = (byte) stepY;

		int len = 1;

		// The buffer being written and the buffer being read; they swap after every step
		byte[][] nextCells = tempCells;
		byte[][] currentCells = cells;

		try {
			// Block the cell behind the target so the path does not arrive reversed
			int behindY = this.centerY + Snake.dirOffsets[Snake.oppositeDir[direction]][1];
			int behindX = this.centerX + Snake.dirOffsets[Snake.oppositeDir[direction]][0];
			boolean behindBlocked = false;
			if (visitMap[behindY][behindX] == 0) {
				visitMap[behindY][behindX] = (byte) 0x5a;
				behindBlocked = true;
			}

			while (!found && len != 0) {
				try {
					int newLen = len;
					len = 0;
					int i = 0;
					while (i < newLen) {
						stepX = currentCells[i][0];
						stepY = currentCells[i][1];

						if (stepX == this.centerX && stepY == this.centerY) {
							found = true;
							break;
						}

						for (int d = 0; d < Snake.dirOffsets.length; d++) {
							try {
								if (stepX == this.centerX && stepY == this.centerY) {
									if (direction == Snake.oppositeDir[direction]) {
										continue;
									}
								}

								// Cells in row 0 or column 0 are never expanded. A neighbour below
								// index 0 throws, and the catch below skips it.
								if (stepX > 0 && stepY > 0 && ((stepX + Snake.dirOffsets[d][0]) < width) && ((stepY + Snake.dirOffsets[d][1]) < height) && (visitMap[stepY + Snake.dirOffsets[d][1]][stepX + Snake.dirOffsets[d][0]]) == 0) {
									visitMap[stepY + Snake.dirOffsets[d][1]][stepX + Snake.dirOffsets[d][0]] = (byte) step;
									nextCells[len][0] = (byte) (stepX + Snake.dirOffsets[d][0]);
									nextCells[len][1] = (byte) (stepY + Snake.dirOffsets[d][1]);
									len++;
								}
							} catch (Exception e) {
							}

						}

						i++;

					}

					// Alternate the two buffers between reading and writing
					if (nextCells.equals(cells)) {
						nextCells = tempCells;
						currentCells = cells;
					} else {
						nextCells = cells;
						currentCells = tempCells;
					}

					step++;
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			// Only the block set above is lifted; a wall or a body cell stays blocked.
			if (behindBlocked) {
				visitMap[behindY][behindX] = 0;
			}

			// Restarts from the cell with the highest level above 90, which is the farthest cell
			// reached. Each retry lowers searchDepth by one.
			if (!found && searchDepth > 0){
				this.currentX = this.currentY = -1;
				// Find the index with the highest value; ie, the visit map is stepped through based on the cell assignment, so we'll find the path from that.
				// Levels are read unsigned, so cells past level 127 count too.
				int highestIndex = 0;

				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						int index = visitMap[i][j] & 0xff;
						if (index > 90 && index > highestIndex) {
							highestIndex = index;
							currentX = j;
							currentY = i;
						}		
					}
				}
				clearVisited();
				findPath(endX, endY, searchDepth - 1);
			} else if (!found) {
				// Once the retries run out, falls back to a free neighbour of the target that has
				// a further free cell two levels deep without turning back.
				byte[][] opening = probeNeighbors(endX, endY, direction, 2);
				clearVisited();
				if (opening != null) {
					for (int i = 0; i < 4; i++) {
						if (opening[i] != null) {
							this.nextX = this.currentX = opening[i][0];
							this.nextY = this.currentY = opening[i][1];
							this.steps = step - 1;
							this.pathIndex = 0;
							this.path = new byte[][] {{opening[i][0], opening[i][1]}};
							this.pathLength = 1;

							return 0;
						}
					}
					return 0;
				}
			} else {
				this.steps = step - 1;
				rebuildPath(this.centerX, this.centerY);
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return 0;
	}

	/**
	 * Searches depth levels deep in each direction from a point, not turning back
	 * into origin, and sees if there's an opening.
	 * 
	 * @return the free neighbours (null entries for blocked ones), or null if none is free
	 */
	public byte[][] probeNeighbors(int x, int y, int origin, int depth) {
		byte[][] adj = new byte[4][2];
		boolean found = false;
		for (int i = 0; i < 4; i++) {

			int sy = y + Snake.dirOffsets[i][1];
			int sx = x + Snake.dirOffsets[i][0];

			if (sx > 0 && sy > 0 && sx < width && sy < height) {
				if (origin != Snake.oppositeDir[i] && visitMap[sy][sx] == 0) {
					if (depth > 1) {
						if (probeNeighbors(sx, sy, i, depth - 1) == null) {
							adj[i] = null;
						} else {
							adj[i][0] = (byte) sx;
							adj[i][1] = (byte) sy;
						}
					} else {
						adj[i][0] = (byte) sx;
						adj[i][1] = (byte) sy;
					}
				} else {
					adj[i] = null;
				}
			} else {
				adj[i] = null;
			}
		}
		byte[][] retVal = null;
		for (int i = 0; i < adj.length; i++) {
			if (adj[i] != null) {
				retVal = adj;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Resets the "visited cells" array, keeping the blocked cells.
	 */
	public void clearVisited() {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (visitMap[y][x] != 0x5a) {
					visitMap[y][x] = 0;
				}
			}
		}
	}

	public byte[] lastStep;

	/**
	 * This method takes a path, which consists of coordinate sets that must be followed to reach
	 * the destination.
	 * 
	 * @return the next coordinate pair
	 */
	public byte[] nextMove() {
		// When the path is used up, returns the current cell and starts a new search from it.
		if (pathIndex >= pathLength - 1) {
			pathIndex = 0;
			int x = currentX;
			int y = currentY;

			currentX = -1;
			try {

				// Derive the new heading from the end of the path
				byte nx = pathLength > 1 ? path[pathLength - 2][0] : (byte)centerX;
				byte ny = pathLength > 1 ? path[pathLength - 2][1] : (byte)centerY;

				if (nx > x) {
					this.direction = 1;
				} else if (nx < x) {
					this.direction = 3;
				} else if (ny < y) {
					this.direction = 0;
				} else if (ny > y) {
					this.direction = 2;
				}
			} catch (Exception e) {
			}
			computeStep(x, y);

			return new byte[] {(byte)x,(byte)y};
		} else {
			return (lastStep = path[pathIndex++]);
		}
	}

	/**
	 * Traces the cell map back to the origin so the path can be followed
	 */
	public void rebuildPath(int centerX, int centerY) {
		// Its values only track how far the method got before an exception.
		int stage = 0;
		int min = this.steps;
		int j = 0;
		try {
			this.pathIndex = 0;
			stage = 1;
			for (int i = 0; i < Snake.dirOffsets.length; i++) {
				if ((visitMap[centerY + Snake.dirOffsets[i][1]][centerX + Snake.dirOffsets[i][0]] & 0xff) < min && (visitMap[centerY + Snake.dirOffsets[i][1]][centerX + Snake.dirOffsets[i][0]] & 0xff) > 99) {
					min = visitMap[centerY + Snake.dirOffsets[i][1]][centerX + Snake.dirOffsets[i][0]] & 0xff;
				}
			}
			stage = 2;
			// steps - 99 entries cover every level from the target back to level 100.
			this.path = new byte[this.steps - 99][2];
			stage = 3;
			// Walks down one level at a time to a neighbour holding that level. The path is stored
			// from the target end toward the start.
			for (int i = min; i >= 100; i--) {
				for (int n = 0; n < Snake.dirOffsets.length; n++) {
					int sx = centerX + Snake.dirOffsets[n][0];
					int sy = centerY + Snake.dirOffsets[n][1];

					if (sx > -1 && sy > -1 && sx < width && sy < height && (visitMap[sy][sx]) == (byte) i) {
						centerX += Snake.dirOffsets[n][0];
						centerY += Snake.dirOffsets[n][1];
						path[j][0] = (byte) centerX;
						path[j++][1] = (byte) centerY;
						break;
					}
				}
			}
			stage = 4;
			this.pathLength = j;

		} catch (Exception e) {
		}
		this.clearVisited();
	}

	/**
	 * @param min lower bound, inclusive
	 * @param max upper bound, exclusive
	 * @return A random integer between bounds, never repeating the previous draw
	 */
	public final static int randomInRange(int min, int max) {
		long seed = -1;
		// Rejects a value equal to the previous draw.
		while ((seed = (Math.abs(random.nextInt()))) == lastRandom) {}// Allowing seed to be 0. Probably never will be.
		lastRandom = seed;

		// Requires max > min, since equal bounds divide by zero. For example, min=10 and max=14
		// give a value from 10 to 13.
		return (int) (seed % (max - min)) + min;
	}
}
