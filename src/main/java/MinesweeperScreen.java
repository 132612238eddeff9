/*
 * Runs a Minesweeper round on a scrolling grid of 32-pixel cells, with a minimap above it that
 * uses one pixel per cell. setDifficulty sizes the board through initBoard, which builds the
 * framed minimap and the viewport and then calls newGame to lay mines. After that, update is
 * called each tick to advance the timer, step cell animations, settle a win or loss and apply the
 * last mapped key, and render draws. Cell state, animation frame and neighbour count are kept in
 * parallel row-by-column arrays. Cells in mid-animation are queued in animCells and drawn every
 * frame over a cached scene, which render rebuilds only when needsRedraw is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MinesweeperScreen extends BaseScreen
{
	/**
	 * True where a mine lies; filled by newGame and read by floodReveal to count neighbours.
	 */
	private boolean[][] mines;
	/**
	 * Animation frame per cell; 100 marks a cell that is not animating and is drawn from the
	 * cached scene, while other values index the frame tables or image strips used in drawCells.
	 */
	private byte[][] animFrames;
	/**
	 * Adjacent mine count, written when floodReveal uncovers the cell.
	 */
	private byte[][] neighbors;
	// Cells whose animation is running, each packed as (row << 8) + col
	private Vector animCells;
	/**
	 * Per-cell state: 0 covered, 1 uncovered, 3 marked (lowers minesLeft), 2 the next step of the
	 * mark cycle, 4 a state-3 cell without a mine after a loss, 5 a mine shown after a loss;
	 * render uses the value as the column in the tile strip.
	 */
	private byte[][] cellStates;
	/**
	 * Counter shown to the player: mineCount minus the cells in state 3.
	 */
	private int minesLeft;
	private int mineCount;
	/**
	 * Board cell under the cursor, in board coordinates rather than viewport coordinates.
	 */
	private int cursorRow;
	private int cursorCol;
	/**
	 * Top-left board cell shown in the viewport; the scroll code keeps viewRow + viewRows within
	 * rows.
	 */
	private int viewRow;
	private int viewCol;
	private int rows;
	private int cols;
	private int elapsedSeconds;
	private long elapsedMs;
	private long lastTickMs;
	private Image textImage;
	private int textHalfWidth;
	private int textWidth;
	private Image tilesImage;
	private Image rotImage;
	private int rotCellWidth;
	private int rotCellHeight;
	private int rotOffsetY;
	private int rotOffsetX;
	private Image bombImage;
	private int bombOffset;
	private Image numImage;
	private int numCellWidth;
	private int numCellHeight;
	private int numOffsetX;
	private int numOffsetY;
	private Image horizImage;
	private int horizHeight;
	private Image vertImage;
	private int vertWidth;
	private int boardX;
	private int boardY;
	private int viewWidthPx;
	private int viewHeightPx;
	private int viewRows;
	private int viewCols;
	/**
	 * Starts at rows * cols and drops for each uncovered cell and each mined cell put in state 3;
	 * the round is won when it equals minesLeft. Example: 10x10 with 12 mines and no marks gives
	 * 100 - 88 uncovered = 12 = minesLeft.
	 */
	private int safeLeft;
	private int difficulty;
	private int borderX;
	private int borderY;
	/**
	 * Touch tool 1 to 3, matching tile columns 1 to 3 in the tool row and the cases in
	 * handlePointer.
	 */
	private int tool;
	/**
	 * 0 while playing, 1 after a mine is hit; reveals and marks are refused at 1.
	 */
	private byte gameState;
	private Image coloringImage;
	/**
	 * Columns of coloringImage for each frame of a state-3 animation; update retires the cell once
	 * its frame reaches the array length.
	 */
	private static int[] questionFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	private static int[] flagFrames = {7, 6, 5, 4, 9, 10, 11, 12};
	private final int[] coverFrames = {11, 10, 9, 4, 3, 2, 1, 0};
	private Image boardImage;
	private Graphics boardGraphics;
	private boolean timerRunning;
	/**
	 * True while animCells is non-empty, and still true on the tick the queue drains so the
	 * end-of-animation branch in update runs.
	 */
	private boolean animating;
	private boolean roundEnded;
	public MinesweeperScreen(GameMenu menu,String title)
	{
		super( menu,title);
		roundEnded = false;
		animating = false;
		animCells = new Vector();
		screenId = 0;
		textImage = GameMenu.getImage("ms_text");
		textHalfWidth = textImage.getWidth() >> 1;
		textWidth = textImage.getWidth();
		tilesImage = GameMenu.getImage("ms_tiles");
		rotImage = GameMenu.getImage("ms_rot");
		rotCellWidth = rotImage.getWidth() / 8;
		rotCellHeight = rotImage.getHeight();
		rotOffsetX = (32 - rotCellWidth) >> 1;
		rotOffsetY = (32 - rotCellHeight) >> 1;
		bombImage = GameMenu.getImage("bomb");
		// Bomb frames are 38 pixels wide, so -3 centres them on a 32-pixel cell: (32 - 38) / 2 =
		// -3.
		bombOffset = -3;
		numImage = GameMenu.getImage("ms_num");
		numCellWidth = numImage.getWidth() >> 3;
		numCellHeight = numImage.getHeight();
		numOffsetX = (32 - numCellWidth) >> 1;
		numOffsetY = (32 - numCellHeight) >> 1;
		horizImage = GameMenu.getImage("horiz");
		// horizImage holds two bars stacked, so each bar is half its height; vertImage holds two
		// side by side, and render shows one half through a clip.
		horizHeight = horizImage.getHeight() >> 1;
		vertImage = GameMenu.getImage("vert");
		vertWidth = vertImage.getWidth() >> 1;
		coloringImage = GameMenu.getImage("coloring");
	}
	/**
	 * Sizes the board, draws the minimap frame, fits the viewport into the layout area and starts
	 * a game. It allocates the cell arrays and boardGraphics, so it must run before newGame.
	 */
	private void initBoard(int rows,int cols,int mineTotal)
	{
		this.rows = rows;
		this.cols = cols;
		this.minesLeft = mineTotal;
		this.mineCount = mineTotal;
		tool = 1;
		Image cornerImage = GameMenu.getImage("fr_corn");
		Image topImage = GameMenu.getImage("fr_top");
		Image sideImage = GameMenu.getImage("fr_side");
		// The corner image holds four quarters, and one quarter sets the frame thickness.
		int cornerWidth = cornerImage.getWidth() / 2;
		int cornerHeight = cornerImage.getHeight() / 2;
		borderX = cornerWidth;
		borderY = cornerHeight;
		// One pixel per cell plus the frame on each side.
		int boardWidth = this.cols + borderX + borderX;
		int boardHeight = this.rows + borderY + borderY;
		boardImage = Image.createImage(boardWidth,boardHeight);
		boardGraphics = boardImage.getGraphics();
		boardGraphics.setColor(7804160);
		boardGraphics.fillRect(borderX,borderY,this.cols,this.rows);
		int frameWidth = topImage.getWidth();
		int frameHeight = topImage.getHeight();
		int i;
		// Top and bottom edges are tiled, then a last piece is right-aligned so the edge meets the
		// corner exactly.
		for (i = borderX; i < boardWidth - borderX - borderX; i = i + frameWidth)
		{
			boardGraphics.drawImage(topImage,i,0,Graphics.TOP | Graphics.LEFT);
			boardGraphics.drawImage(topImage,i,boardHeight - frameHeight,Graphics.TOP | Graphics.LEFT);
		}
		i = boardWidth - borderX;
		boardGraphics.drawImage(topImage,i,0,Graphics.TOP | Graphics.RIGHT);
		boardGraphics.drawImage(topImage,i,boardHeight - frameHeight,Graphics.TOP | Graphics.RIGHT);
		frameHeight = sideImage.getHeight();
		frameWidth = sideImage.getWidth();
		for (i = borderY; i < boardHeight - borderY - borderY; i = i + frameHeight)
		{
			boardGraphics.drawImage(sideImage,0,i,Graphics.TOP | Graphics.LEFT);
			boardGraphics.drawImage(sideImage,boardWidth - frameWidth,i,Graphics.TOP | Graphics.LEFT);
		}
		i = boardHeight - borderY;
		boardGraphics.drawImage(sideImage,0,i,Graphics.BOTTOM | Graphics.LEFT);
		boardGraphics.drawImage(sideImage,boardWidth - frameWidth,i,Graphics.BOTTOM | Graphics.LEFT);
		// Each corner is drawn from the whole image anchored at that corner and clipped to one
		// quarter, so only the matching quarter shows.
		boardGraphics.setClip(0,0,cornerWidth,cornerHeight);
		boardGraphics.drawImage(cornerImage,0,0,Graphics.TOP | Graphics.LEFT);
		boardGraphics.setClip(0,boardHeight - cornerHeight,cornerWidth,cornerHeight);
		boardGraphics.drawImage(cornerImage,0,boardHeight,Graphics.BOTTOM | Graphics.LEFT);
		boardGraphics.setClip(boardWidth - cornerWidth,0,cornerWidth,cornerHeight);
		boardGraphics.drawImage(cornerImage,boardWidth,0,Graphics.TOP | Graphics.RIGHT);
		boardGraphics.setClip(boardWidth - cornerWidth,boardHeight - cornerHeight,cornerWidth,cornerHeight);
		boardGraphics.drawImage(cornerImage,boardWidth,boardHeight,Graphics.BOTTOM | Graphics.RIGHT);
		boardGraphics.setClip(0,0,boardWidth,boardHeight);
		System.gc();
		safeLeft = rows * cols;
		mines = new boolean[rows][cols];
		cellStates = new byte[rows][cols];
		animFrames = new byte[rows][cols];
		neighbors = new byte[rows][cols];
		// Whole 32-pixel cells that fit across the layout width.
		viewCols = GameMenu.layoutBounds[2] / 32;
		// Height left after the minimap (rows pixels plus its frame) and, with touch, the 64-pixel
		// tool row.
		int availHeight = GameMenu.layoutBounds[3] - borderY - borderY - rows;
		if (canvas.touchSupport)
		{
			availHeight -= 64;
		}
		viewRows = availHeight / 32;
		// When the board does not fit, two columns are dropped to leave room for the half cells
		// and scroll bars at the edges. For example, a 240-pixel width gives 7 columns, so a
		// 10-column board shows 5 columns (160 pixels).
		if (viewCols >= this.cols)
		{
			viewCols = this.cols;
		}
		else
		{
			viewCols = viewCols - 2;
		}
		viewWidthPx = viewCols << 5;
		boardX = GameMenu.layoutBounds[0] + ((GameMenu.layoutBounds[2] - viewWidthPx) >> 1);
		if (viewRows >= rows)
		{
			viewRows = rows;
		}
		else
		{
			viewRows--;
		}
		viewHeightPx = viewRows << 5;
		// Places the viewport below the minimap, centred in the leftover height.
		boardY = GameMenu.layoutBounds[1] + borderY + borderY + rows + ((availHeight - viewHeightPx) >> 1);
		if (canvas.touchSupport)
		{
			boardY += 64;
		}
		newGame(0);
	}
	/**
	 * Maps a difficulty to board size and mine total: 0 is 10x10 with 12, 1 is 16x16 with 40, 2 is
	 * 16x30 with 99, and 3 is a random size and count. Any other value leaves the board as it was.
	 */
	public final void setDifficulty(int difficulty)
	{
		this.difficulty = difficulty;
		switch (difficulty)
		{
			case 0:
				initBoard(10,10,12);
				break;
			case 1:
				initBoard(16,16,40);
				break;
			case 2:
				initBoard(16,30,99);
				break;
			case 3:
				initBoard(RandomUtil.nextInt(9,20),RandomUtil.nextInt(9,30),RandomUtil.nextInt(10,100));
				break;
		}
	}
	/**
	 * Uncovers a cell and, when it has no adjacent mines, recursively its eight neighbours. It
	 * stops at the edge and at any cell whose state is not 0, so cells that are already uncovered
	 * or marked are not revisited, and the recursion ends. Only cells inside the viewport are
	 * queued for animation starting at icon; others keep frame 100 and show statically once
	 * scrolled into view.
	 */
	private void floodReveal(int row,int col,byte icon)
	{
		if (row < 0 || row >= rows || col < 0 || col >= cols || cellStates[row][col] != 0)
		{
			return;
		}
		byte neighborMines = 0;
		if (row > 0 && col > 0 && mines[row - 1][col - 1])
		{
			neighborMines++;
		}
		if (row > 0 && mines[row - 1][col])
		{
			neighborMines++;
		}
		if (row > 0 && col < cols - 1 && mines[row - 1][col + 1])
		{
			neighborMines++;
		}
		if (col > 0 && mines[row][col - 1])
		{
			neighborMines++;
		}
		if (col < cols - 1 && mines[row][col + 1])
		{
			neighborMines++;
		}
		if (row < rows - 1 && col > 0 && mines[row + 1][col - 1])
		{
			neighborMines++;
		}
		if (row < rows - 1 && mines[row + 1][col])
		{
			neighborMines++;
		}
		if (row < rows - 1 && col < cols - 1 && mines[row + 1][col + 1])
		{
			neighborMines++;
		}
		cellStates[row][col] = 1;
		neighbors[row][col] = neighborMines;
		if (row >= viewRow && row < viewRow + viewRows && col >= viewCol && col < viewCol + viewCols)
		{
			animFrames[row][col] = icon;
			// Row 3, column 5 packs to 3 * 256 + 5 = 773; column counts stay below 256, so the low
			// byte holds the column.
			animCells.addElement(new Short((short)((row << 8) + col)));
		}
		safeLeft--;
		if (neighborMines == 0)
		{
			floodReveal(row - 1,col - 1,icon);
			floodReveal(row - 1,col,icon);
			floodReveal(row - 1,col + 1,icon);
			floodReveal(row,col - 1,icon);
			floodReveal(row,col + 1,icon);
			floodReveal(row + 1,col - 1,icon);
			floodReveal(row + 1,col,icon);
			floodReveal(row + 1,col + 1,icon);
		}
	}
	/**
	 * Runs one tick: advances the timer, steps animations, settles the round once the animation
	 * queue drains, then applies the last mapped key.
	 */
	public final void update()
	{
		int i;
		if (gameState == 0)
		{
			if (timerRunning)
			{
				long now = System.currentTimeMillis();
				elapsedMs += now - lastTickMs;
				// The timer adds one second per tick at most, and the extra beyond a second
				// carries over.
				if (elapsedMs > 1000)
				{
					elapsedSeconds++;
					elapsedMs -= 1000;
				}
				lastTickMs = now;
			}
		}
		for (i = animCells.size() - 1; i >= 0; i--)
		{
			int j = ((Short)animCells.elementAt(i));
			int col = j & 0xFF;
			int row = j >> 8;
			animFrames[row][col]++;
		}
		// Retires a cell once its frame passes the last index for its state (8 uncover frames, 7
		// bomb frames, the length of the matching table otherwise) and marks it static with 100.
		// Walking backwards keeps removeElementAt from skipping entries.
		for (i = animCells.size() - 1; i >= 0; i--)
		{
			int j = ((Short)animCells.elementAt(i));
			int col = j & 0xFF;
			int row = j >> 8;
			if ((cellStates[row][col] == 1 && animFrames[row][col] >= 8) || (cellStates[row][col] == 5 && animFrames[row][col] >= 7) || (cellStates[row][col] == 2 && animFrames[row][col] >= flagFrames.length) || (cellStates[row][col] == 3 && animFrames[row][col] >= questionFrames.length) || (cellStates[row][col] == 0 && animFrames[row][col] >= coverFrames.length))
			{
				animFrames[row][col] = 100;
				animCells.removeElementAt(i);
			}
		}
		if (animCells.size() > 0)
			animating = true;
		else if (animating)
		{
			needsRedraw = true;
			if (safeLeft == minesLeft && !roundEnded)
			{
				roundEnded = true;
				return;
			}
			animating = false;
			if (roundEnded)
			{
				boolean newRecord = false;
				if (difficulty <= 2)
				{
					int oldBest = GameMenu.recordData[8 + difficulty];
					if (oldBest == 0 || oldBest > elapsedSeconds)
					{
						GameMenu.recordData[8 + difficulty] = elapsedSeconds;
					}
					GameMenu.recordData[5 + difficulty]++;
					GameMenu.saveSettings();
					// A record is announced only when an earlier best existed and was beaten; the
					// first win on a level just stores its time.
					newRecord = (oldBest != 0 && oldBest > elapsedSeconds);
				}
				String msg = "WIN_MSG";
				if (newRecord)
				{
					msg = "WIN_MSG_MS";
				}
				playSound(13,1);
				canvas.showStringMenu(8,null,GameMenu.font.wrapText(GameMenu.getText(msg),GameMenu.layoutBounds[2]),new String[]{GameMenu.getText("OK")});
			}
			// After a loss this runs once the bomb animation has finished.
			if (gameState == 1)
			{
				playSound(11,1);
			}
		}
		i = canvas.mapKey(GameCanvas.lastKey);
		int row, col;
		switch (i)
		{
			// Codes 2 to 5 move the cursor one cell. At the viewport edge the view scrolls
			// instead, and cursorRow or cursorCol moves with it, so the cursor keeps its screen
			// position.
			case 2:
				row = GameMenu.cursorY - 32;
				if (row < boardY)
				{
					if (viewRow > 0)
					{
						viewRow--;
						cursorRow--;
						needsRedraw = true;
					}
					break;
				}
				GameMenu.cursorY = row;
				cursorRow--;
				break;

			case 3:
				row = GameMenu.cursorY + 32;
				if (row > boardY + viewHeightPx)
				{
					if (viewRow + viewRows < rows)
					{
						viewRow++;
						cursorRow++;
						needsRedraw = true;
					}
					break;
				}
				GameMenu.cursorY = row;
				cursorRow++;
				break;

			case 4:
				col = GameMenu.cursorX - 32;
				if (col < boardX)
				{
					if (viewCol > 0)
					{
						viewCol--;
						cursorCol--;
						needsRedraw = true;
					}
					break;
				}
				GameMenu.cursorX = col;
				cursorCol--;
				break;

			case 5:
				col = GameMenu.cursorX + 32;
				if (col > boardX + viewWidthPx)
				{
					if (viewCol + viewCols < cols)
					{
						viewCol++;
						cursorCol++;
						needsRedraw = true;
					}
					break;
				}
				GameMenu.cursorX = col;
				cursorCol++;
				break;

			case 10:
				// Reveals are refused after a loss or while anything animates; the first reveal
				// starts the timer.
				if (gameState == 1 || animating)
					break;
				if (!timerRunning)
				{
					timerRunning = true;
					lastTickMs = System.currentTimeMillis();
				}
				if (cellStates[cursorRow][cursorCol] == 0 || cellStates[cursorRow][cursorCol] == 2)
				{
					// Hitting a mine ends the round: every mine switches to state 5 and is queued,
					// and state-3 cells without a mine become state 4.
					if (mines[cursorRow][cursorCol])
					{
						playSound(4,1);
						gameState = 1;
						for (row = 0; row < rows; row++)
						{
							for (col = 0; col < cols; col++)
							{
								if (mines[row][col])
								{
									cellStates[row][col] = 5;
									animFrames[row][col] = 0;
									animCells.addElement(new Short((short)((row << 8) + col)));
								}
								else if (cellStates[row][col] == 3)
								{
									cellStates[row][col] = 4;
								}
							}
						}
					}
					else
					{
						// A state-2 cell is reset to 0 first, because floodReveal only uncovers
						// state-0 cells.
						cellStates[cursorRow][cursorCol] = 0;
						floodReveal(cursorRow,cursorCol,(byte)0);
						// The queue was empty beforehand, since reveals are refused while
						// animating, so a single entry means one visible cell opened.
						if (animCells.size() == 1)
						{
							playSound(3,1);
						}
						else
						{
							playSound(5,1);
						}
					}
					needsRedraw = true;
				}
				break;
			// Codes 0 and 6 cycle the mark 0 to 3 to 2 to 0. Entering 3 lowers minesLeft, and
			// safeLeft too on a mine; leaving 3 restores both, which keeps the win test in update
			// balanced.
			case 0:
			case 6:
				if (gameState == 1 || animating)
					break;
				if (cellStates[cursorRow][cursorCol] == 0 || cellStates[cursorRow][cursorCol] == 2 || cellStates[cursorRow][cursorCol] == 3)
				{
					playSound(2,1);
				}
				switch (cellStates[cursorRow][cursorCol])
				{
					case 2:
						cellStates[cursorRow][cursorCol] = 0;
						animFrames[cursorRow][cursorCol] = 0;
						animCells.addElement(new Short((short)((cursorRow << 8) + cursorCol)));
						needsRedraw = true;
						break;
					case 0:
						cellStates[cursorRow][cursorCol] = 3;
						animFrames[cursorRow][cursorCol] = 0;
						animCells.addElement(new Short((short)((cursorRow << 8) + cursorCol)));
						needsRedraw = true;
						minesLeft--;
						if (mines[cursorRow][cursorCol])
						{
							safeLeft--;
						}
						break;
					case 3:
						cellStates[cursorRow][cursorCol] = 2;
						animFrames[cursorRow][cursorCol] = 0;
						animCells.addElement(new Short((short)((cursorRow << 8) + cursorCol)));
						needsRedraw = true;
						minesLeft++;
						if (mines[cursorRow][cursorCol])
						{
							safeLeft++;
						}
						break;
				}
				break;
			case 12:
			case 13:
				if (!animating)
				{
					canvas.showRestartMenu();
				}
				break;
		}
		// Clearing lastKey makes each key act only once.
		GameCanvas.lastKey = 999999;
	}
	/**
	 * Rebuilds the cached scene in GameMenu.sceneImage only when needsRedraw is set. Each call
	 * then copies it to the screen and overlays the animating cells, the timer and the cursor. The
	 * timer is drawn outside the cache because it changes without a redraw request.
	 */
	public final void render(Graphics g)
	{
		if (needsRedraw)
		{
			needsRedraw = false;
			Graphics gr = GameMenu.sceneImage.getGraphics();
			gr.drawImage(GameMenu.backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
			GameMenu.font.drawString(gr,title,GameCanvas.screenWidth >> 1,0,Graphics.TOP | Graphics.HCENTER);
			// Mine counter sits over the left quarter of the layout and the timer over the right
			// quarter, each 6 pixels further out.
			if (Config.showCounterBoxes)
			{
				gr.setColor(0);
				gr.fillRect(GameMenu.layoutBounds[0] + (GameMenu.layoutBounds[2] >> 2) - 6 - textHalfWidth,GameMenu.layoutBounds[1] - 8,textWidth,GameMenu.font.getHeight() + 2);
				gr.fillRect(GameMenu.layoutBounds[0] + GameMenu.layoutBounds[2] - (GameMenu.layoutBounds[2] >> 2) + 6 - textHalfWidth,GameMenu.layoutBounds[1] - 8,textWidth,GameMenu.font.getHeight() + 2);
				gr.setColor(15245902);
				gr.drawRect(GameMenu.layoutBounds[0] + (GameMenu.layoutBounds[2] >> 2) - 6 - textHalfWidth,GameMenu.layoutBounds[1] - 8,textWidth,GameMenu.font.getHeight() + 2);
				gr.drawRect(GameMenu.layoutBounds[0] + GameMenu.layoutBounds[2] - (GameMenu.layoutBounds[2] >> 2) + 6 - textHalfWidth,GameMenu.layoutBounds[1] - 8,textWidth,GameMenu.font.getHeight() + 2);
				GameMenu.font.drawString(gr,"" + minesLeft,GameMenu.layoutBounds[0] + (GameMenu.layoutBounds[2] >> 2) - 6,GameMenu.layoutBounds[1] - 6,Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				gr.drawImage(textImage,GameMenu.layoutBounds[0] + (GameMenu.layoutBounds[2] >> 2) - 6,GameMenu.layoutBounds[1],Graphics.TOP | Graphics.HCENTER);
				gr.drawImage(textImage,GameMenu.layoutBounds[0] + GameMenu.layoutBounds[2] - (GameMenu.layoutBounds[2] >> 2) + 6,GameMenu.layoutBounds[1],Graphics.TOP | Graphics.HCENTER);
				GameMenu.font.drawString(gr,"" + minesLeft,GameMenu.layoutBounds[0] + (GameMenu.layoutBounds[2] >> 2) - 6,GameMenu.layoutBounds[1] + 2,Graphics.TOP | Graphics.HCENTER);
			}
			if (canvas.touchSupport)
			{
				// Three 32-pixel tool tiles, 64 pixels apart, span 160 pixels centred above the
				// viewport; the selected tile gets a dark backing 35 pixels square.
				int x = (GameCanvas.screenWidth - 160) >> 1;
				int y = boardY - 32 - 16;
				for (int toolIndex = 0; toolIndex < 3; toolIndex++)
				{
					if (toolIndex == tool - 1)
					{
						gr.setColor(0);
						gr.fillRect(x - 3,y - 3,35,35);
					}
					gr.setClip(x,y,32,32);
					gr.drawImage(tilesImage,x - (toolIndex + 1 << 5),y,Graphics.TOP | Graphics.LEFT);
					gr.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
					x = x + 64;
				}
			}
			// When the view can scroll in a direction, one extra row or column past that edge is
			// drawn and clipped to a 16-pixel margin, so half a cell peeks out. For example, with
			// viewRow > 0, rows start at -1 and 32 pixels higher.
			int startRow = 0;
			int startCol = 0;
			int endRow = viewRows;
			int endCol = viewCols;
			boolean topBar = false;
			boolean leftBar = false;
			boolean bottomBar = false;
			boolean rightBar = false;
			int x = boardX;
			int y = boardY;
			if (viewRow > 0)
			{
				topBar = true;
				y -= 32;
				startRow = -1;
			}
			if (viewCol > 0)
			{
				leftBar = true;
				x -= 32;
				startCol = -1;
			}
			if (viewRow + viewRows < rows)
			{
				bottomBar = true;
				endRow++;
			}
			if (viewCol + viewCols < cols)
			{
				rightBar = true;
				endCol++;
			}
			gr.setClip(boardX - 16,boardY - 16,viewWidthPx + 32,viewHeightPx + 32);
			for (int row = startRow,baseY = y; row < endRow; row++,baseY += 32)
			{
				for (int col = startCol,baseX = x; col < endCol;col++,baseX += 32)
				{
					// Skips the corner cells of that extra ring.
					if ((topBar && leftBar && row == startRow && col == startCol) || (topBar && rightBar && row == startRow && col == endCol - 1) || (bottomBar && leftBar && row == endRow - 1 && col == startCol) || (bottomBar && rightBar && row == endRow - 1 && col == endCol - 1))
						continue;
					// Only static cells are drawn here; queued cells are drawn every frame by
					// drawCells.
					if (animFrames[row + viewRow][col + viewCol] == 100)
					{
						byte neighborCount = -1;
						if (cellStates[row + viewRow][col + viewCol] == 1)
						{
							neighborCount = neighbors[row + viewRow][col + viewCol];
						}
						if (cellStates[row + viewRow][col + viewCol] == 5)
						{
							// A static bomb shows strip frame 6, the last one its animation
							// reaches.
							gr.clipRect(baseX + bombOffset,baseY + bombOffset,38,38);
							gr.drawImage(bombImage,baseX + bombOffset - 38 * 6,baseY + bombOffset,Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							gr.clipRect(baseX,baseY,32,32);
							gr.drawImage(tilesImage,baseX - (cellStates[row + viewRow][col + viewCol] << 5),baseY,Graphics.TOP | Graphics.LEFT);
							if (neighborCount > 0)
							{
								gr.clipRect(baseX + numOffsetX,baseY + numOffsetY,numCellWidth,numCellHeight);
								// The digit strip holds counts 1 to 8 from left to right, so count
								// n uses frame n - 1.
								gr.drawImage(numImage,baseX + numOffsetX - numCellWidth * (neighborCount - 1),baseY + numOffsetY,Graphics.TOP | Graphics.LEFT);
							}
						}
						gr.setClip(boardX - 16,boardY - 16,viewWidthPx + 32,viewHeightPx + 32);
					}
				}
			}
			gr.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			// Top and left bars use the first half of their image; bottom and right bars are
			// shifted back by one half so the second half falls inside the clip.
			if (topBar)
			{
				gr.setClip(boardX,boardY - 16,viewWidthPx,horizHeight);
				gr.drawImage(horizImage,GameCanvas.screenWidth >> 1,boardY - 16,Graphics.TOP | Graphics.HCENTER);
			}
			if (bottomBar)
			{
				gr.setClip(boardX,boardY + viewHeightPx + 16 - horizHeight,viewWidthPx,horizHeight);
				gr.drawImage(horizImage,GameCanvas.screenWidth >> 1,boardY + viewHeightPx + 16 - horizHeight - horizHeight,Graphics.TOP | Graphics.HCENTER);
			}
			if (leftBar)
			{
				gr.setClip(boardX - 16,boardY,vertWidth,viewHeightPx);
				gr.drawImage(vertImage,boardX - 16,boardY,Graphics.TOP | Graphics.LEFT);
			}
			if (rightBar)
			{
				gr.setClip(boardX + viewWidthPx + 16 - vertWidth,boardY,vertWidth,viewHeightPx);
				gr.drawImage(vertImage,boardX + viewWidthPx + 16 - vertWidth - vertWidth,boardY,Graphics.TOP | Graphics.LEFT);
			}
			gr.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			// Repaints the minimap with one pixel per cell: black for state 5, another colour for
			// any other non-covered state; covered cells keep the background.
			boardGraphics.setColor(7804160);
			boardGraphics.fillRect(borderX,borderY,cols,rows);
			int rgb;
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					if (cellStates[row][col] == 5)
						rgb = 0;
					else if (cellStates[row][col] != 0)
						rgb = 13920768;
					else
						continue;
					boardGraphics.setColor(rgb);
					boardGraphics.drawLine(col + borderX,row + borderY,col + borderX,row + borderY);
				}
			}
			// Outlines the visible part only when the board is larger than the viewport.
			if (viewRows < rows || viewCols < cols)
			{
				boardGraphics.setColor(0);
				boardGraphics.drawRect(borderX + viewCol,borderY + viewRow,viewCols,viewRows);
			}
			gr.drawImage(boardImage,GameCanvas.screenWidth >> 1,GameMenu.layoutBounds[1],Graphics.TOP | Graphics.HCENTER);
		}
		g.drawImage(GameMenu.sceneImage,0,0,Graphics.TOP | Graphics.LEFT);
		if (canvas.touchSupport)
		{
			canvas.drawBottomBar(g,GameMenu.getText("MENU"));
		}
		drawCells(g);
		if (Config.showCounterBoxes)
		{
			g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			GameMenu.font.drawString(g,"" + elapsedSeconds,GameMenu.layoutBounds[0] + GameMenu.layoutBounds[2] - (GameMenu.layoutBounds[2] >> 2) + 6,GameMenu.layoutBounds[1] - 6,Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			GameMenu.font.drawString(g,"" + elapsedSeconds,GameMenu.layoutBounds[0] + GameMenu.layoutBounds[2] - (GameMenu.layoutBounds[2] >> 2) + 6,GameMenu.layoutBounds[1] + 2,Graphics.TOP | Graphics.HCENTER);
		}
		if (!canvas.touchSupport)
		{
			GameMenu.drawCursor(g);
			// Without touch, registers region 10 over the left counter image.
			GameCanvas.setTouchRegion(10,GameMenu.layoutBounds[0] + (GameMenu.layoutBounds[2] >> 2) - 6 - textHalfWidth,GameMenu.layoutBounds[1],textHalfWidth << 1,textImage.getHeight());
		}
	}
	/**
	 * Drops images and cell arrays; initBoard must run again before update or render can use them.
	 */
	public final void release()
	{
		textImage = null;
		tilesImage = null;
		rotImage = null;
		bombImage = null;
		numImage = null;
		horizImage = null;
		vertImage = null;
		coloringImage = null;
		mines = null;
		cellStates = null;
		animFrames = null;
		neighbors = null;
		System.gc();
	}
	/**
	 * Resets every cell to covered and static. Mode 0 also re-rolls the mine layout, and on
	 * difficulty 3 the mine count; other modes keep the same mines. Also resets cursor, view,
	 * counters and timer, and counts a started game for the fixed levels.
	 */
	public final void newGame(int mode)
	{
		boardGraphics.setColor(7804160);
		boardGraphics.fillRect(borderX,borderY,cols,rows);
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				cellStates[row][col] = 0;
				animFrames[row][col] = 100;
				neighbors[row][col] = 0;
			}
		}
		if (mode == 0)
		{
			if (difficulty == 3)
			{
				// Capped below rows * cols, so the placement loop can finish.
				mineCount = RandomUtil.nextInt(10,Math.min(100,rows * cols - 1));
			}
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					mines[row][col] = false;
				}
			}
			int placed = 0;
			// Picks random cells and retries cells already mined until mineCount distinct cells
			// hold mines.
			while (placed < mineCount)
			{
				int col = RandomUtil.nextInt(0,cols - 1);
				int row = RandomUtil.nextInt(0,rows - 1);
				if (!mines[row][col])
				{
					mines[row][col] = true;
					placed++;
				}
			}
		}
		cursorRow = 0;
		cursorCol = 0;
		viewRow = 0;
		viewCol = 0;
		syncPointer();
		elapsedSeconds = 0;
		elapsedMs = 0;
		minesLeft = mineCount;
		safeLeft = rows * cols;
		gameState = 0;
		needsRedraw = true;
		roundEnded = false;
		if (difficulty < 3)
		{
			GameMenu.incrementSetting(2 + difficulty);
		}
		// The timer stays stopped until the first reveal.
		timerRunning = false;
	}
	/**
	 * Resets the tick base so time spent away from this screen is not added to elapsedMs, then
	 * puts the pointer back on the cursor cell.
	 */
	public final void refreshCursor()
	{
		lastTickMs = System.currentTimeMillis();
		syncPointer();
	}
	/**
	 * Resetting the tick base keeps a pause from counting toward elapsedMs.
	 */
	public final void startTimer()
	{
		lastTickMs = System.currentTimeMillis();
	}
	public final void onHide()
	{
	}
	/**
	 * Centres the pointer on the cursor cell: viewport origin plus 32 pixels per cell from the
	 * view's top-left, plus 16. For example, cursorCol 3 with viewCol 1 gives boardX + 80.
	 */
	private void syncPointer()
	{
		GameMenu.setCursorPosition(boardX + (cursorCol - viewCol << 5) + 16,boardY + (cursorRow - viewRow << 5) + 16);
	}
	/**
	 * Draws each queued cell at its current frame onto the live screen. States 0, 2 and 3 pick a
	 * column of coloringImage through their frame table, while uncover and bomb frames step along
	 * rotImage and bombImage. The clip is restored after each cell because clipRect only narrows
	 * it.
	 */
	private void drawCells(Graphics g)
	{
		g.setClip(boardX - 16,boardY - 16,viewWidthPx + 32,viewHeightPx + 32);
		for (int i = animCells.size() - 1; i >= 0; i--)
		{
			int j = ((Short)animCells.elementAt(i));
			int col = j & 0xFF;
			int row = j >> 8;
			if (animFrames[row][col] < 0)
			{
				continue;
			}
			int baseX = boardX + (col - viewCol << 5);
			int baseY = boardY + (row - viewRow << 5);
			switch (cellStates[row][col])
			{
				case 0:
					g.clipRect(baseX,baseY,32,32);
					g.drawImage(coloringImage,baseX - (coverFrames[animFrames[row][col]] << 5),baseY,Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
				{
					int rotX = baseX + rotOffsetX;
					int rotY = baseY + rotOffsetY;
					g.clipRect(rotX,rotY,rotCellWidth,rotCellHeight);
					g.drawImage(rotImage,rotX - animFrames[row][col] * rotCellWidth,rotY,Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 3:
					g.clipRect(baseX,baseY,32,32);
					g.drawImage(coloringImage,baseX - (questionFrames[animFrames[row][col]] << 5),baseY,Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.clipRect(baseX,baseY,32,32);
					g.drawImage(coloringImage,baseX - (flagFrames[animFrames[row][col]] << 5),baseY,Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
				{
					int bombX = baseX + bombOffset;
					int bombY = baseY + bombOffset;
					g.clipRect(bombX,bombY,38,38);
					g.drawImage(bombImage,bombX - animFrames[row][col] * 38,bombY,Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
			g.setClip(boardX - 16,boardY - 16,viewWidthPx + 32,viewHeightPx + 32);
		}
	}
	/**
	 * Handles a tap the base screen declined: first tool selection, then board taps, then
	 * scrolling when the tap falls outside the viewport.
	 */
	public final boolean handlePointer(int pointerX, int pointerY)
	{
		if (super.handlePointer(pointerX,pointerY))
		{
			return true;
		}
		if (canvas.touchSupport)
		{
			int x = (GameCanvas.screenWidth - 160) >> 1;
			int y = boardY - 32 - 16;
			for (int toolIndex = 0; toolIndex < 3; toolIndex++)
			{
				// Each tool's hit area reaches 16 pixels beyond its tile on every side.
				if (pointerX >= x - 16 && pointerX <= x + 32 + 16 && pointerY >= y - 16 && pointerY <= y + 32 + 16)
				{
					tool = toolIndex + 1;
					needsRedraw = true;
					return true;
				}
				x = x + 64;
			}
		}
		if (pointerX > boardX && pointerX < boardX + (viewCols << 5) && pointerY > boardY && pointerY < boardY + (viewRows << 5))
		{
			int targetCol = viewCol + (pointerX - boardX) / 32;
			int targetRow = viewRow + (pointerY - boardY) / 32;
			// With touch, the tapped cell becomes the cursor and the chosen tool adjusts it before
			// a key press is replayed through the canvas. Tool 1 clears state 2 and sends
			// KEY_NUM5. Tool 2 turns a covered cell into state 3, with the same counter changes as
			// the key path, then sends KEY_STAR. Tool 3 steps 3 to 2 or 2 to 0 and sends KEY_STAR.
			if (canvas.touchSupport)
			{
				cursorCol = targetCol;
				cursorRow = targetRow;
				switch (tool)
				{
					case 1:
						if (cellStates[cursorRow][cursorCol] == 2)
						{
							cellStates[cursorRow][cursorCol] = 0;
						}
						canvas.keyPressed(Canvas.KEY_NUM5);
						break;
					case 2:
						if (cellStates[cursorRow][cursorCol] != 2 && cellStates[cursorRow][cursorCol] != 1)
						{
							if (cellStates[cursorRow][cursorCol] == 0)
							{
								cellStates[cursorRow][cursorCol] = 3;
								minesLeft--;
								safeLeft -= mines[cursorRow][cursorCol] ? 1 : 0;
							}
							canvas.keyPressed(Canvas.KEY_STAR);
						}
						break;
					case 3:
						if (cellStates[cursorRow][cursorCol] == 3)
						{
							cellStates[cursorRow][cursorCol] = 2;
							minesLeft++;
							safeLeft += mines[cursorRow][cursorCol] ? 1 : 0;
						}
						else if (cellStates[cursorRow][cursorCol] == 2)
						{
							cellStates[cursorRow][cursorCol] = 0;
						}
						canvas.keyPressed(Canvas.KEY_STAR);
						break;
				}
			}
			else if (targetCol == cursorCol && targetRow == cursorRow)
			{
				canvas.keyPressed(Canvas.KEY_NUM5);
			}
			else
			{
				cursorCol = targetCol;
				cursorRow = targetRow;
				syncPointer();
			}
			return true;
		}
		// Taps outside the viewport scroll one cell. A tap to the left returns at once, while the
		// up, right and down checks can all apply in one call and return false.
		if (pointerX < boardX && viewCol > 0)
		{
			viewCol--;
			cursorCol--;
			needsRedraw = true;
			return true;
		}
		if (pointerY < boardY && viewRow > 0)
		{
			viewRow--;
			cursorRow--;
			needsRedraw = true;
		}
		if (pointerX > boardX + viewWidthPx && viewCol + viewCols < cols)
		{
			viewCol++;
			cursorCol++;
			needsRedraw = true;
		}
		if (pointerY > boardY + viewHeightPx && viewRow + viewRows < rows)
		{
			viewRow++;
			cursorRow++;
			needsRedraw = true;
		}
		return false;
	}
	/**
	 * Stops the current sound before starting the new one, so each sound cuts off the last.
	 */
	private void playSound(int soundIndex, int priority)
	{
		GameMenu.soundPlayer.stop();
		GameMenu.soundPlayer.play(soundIndex,1);
	}
}
