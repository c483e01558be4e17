import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that runs its own frame loop, draws one screen chosen by diceValue, and
 * builds the board route and building nodes from a map resource.
 */
public class BoardGameCanvas extends FullCanvas implements Runnable {

    //Sound
    private Player player;
    private final boolean lowGraphics;
    private final boolean lowEnvironment;
    private final boolean lowMusic;
    private static final Font gameFont;
    private static final int cellSize;
    private static final int lineHeight;
    private int mapWidth;
    private int mapHeight;
    private byte[][] tileLayer;
    private byte[][] tileValues;
    private byte[][] mapgrid;
    private short screenWidth;
    private short screenHeight;
    private boolean active;
    private byte cursorCol;
    private byte menuIndex2;

    private boolean animating;

    private byte difficulty;

    //Current player in the game
    private byte currentPlayer;
    
    private final byte aiCount;

    private byte diceValue;

    private byte phase;

    private final byte maxLevel2;
    
    private final byte frameCount;
    
    private Image[] diceImages;
    
    private boolean loaded;

    private int blinkFrame;

    public int savedValue;
	public boolean busy;
	public long deadline;
	public byte[][] objects;
	public byte[] mapCenters;
	public byte[][] cardDefs;
	public byte[] boardMap;
	public boolean gameOver;
	public boolean dirty;
	public int keyAction;
	
	private final byte[] dateSteps;
	private int boxX;
	private int bankedCoins;
	private int charsPerLine;
	private int textBaseY;
    private int goalX;
	public static int checkCode0 = 19308;
	public static int checkCode2 = 9829;
	public static int checkCode3 = 52623;
	public static int checkCode4 = 44561;
	public static int checkCode5 = 11471;   
	public static int checkCode7 = 33765;
	
	/**
	 * Derives text-box geometry from the screen size. The for(;;) body ends in return, so it runs
	 * exactly once. Integer division truncates; for example, with screenWidth 176 and cellSize 12,
	 * goalX is (176 - 40) / 12 = 11.
	 */
	public void computeLayout() {
        if(checkCode3 != ChecksumTable.checksums[3]) return;
        for(;;) {
			clearMessages();
			dirty = false;
			busy = false;
			boxX = screenWidth - 16;
			// The zero-weighted term means dateSteps[0] has no effect; the result is lineHeight
			// plus twice dateSteps[2].
			bankedCoins = 1 * lineHeight + 0 * dateSteps[0] + 2 * dateSteps[2];
			charsPerLine = (boxX - 2 * dateSteps[1]) / cellSize;
			textBaseY = screenHeight - 30;
            goalX = (screenWidth - 40) / cellSize;
			return;
        }
    }
    
    /**
     * Frame loop, run until loaded becomes false; then the midlet is destroyed if one is set.
     */
    public void run()
    {
        if(checkCode0 != ChecksumTable.checksums[0]) return;
        
        long frameStart;
        // Target frame length of 80 ms, about 12.5 frames per second.
        long frameInterval = 80L;
        long sleepDuration;
        
        while(loaded)
        {       	
        	frameStart = System.currentTimeMillis();  	             

        	java.lang.Thread.yield();  
            
            tick();

            repaint();
            serviceRepaints();
            
            // Only the remainder of the frame is slept. For example, 30 ms of tick and paint gives
            // a 50 ms sleep; a frame longer than 80 ms gets no sleep at all.
            sleepDuration = (System.currentTimeMillis() - frameStart);
            if(sleepDuration < frameInterval)
            {

                try
                {
                    Thread.sleep(frameInterval - sleepDuration);
                }
                catch (Exception e)
                {
                    debugPrint("error 0");
                }
            }
        }
        
        if (GameMidlet.midlet != null)
        {
        	GameMidlet.midlet.destroyApp(true);
        }
       
    }

    private void tick()
    {   	
    	if(checkCode4 != ChecksumTable.checksums[4]) return;
    }
    
    /**
     * Draw the game
     */
    public void paint(Graphics g)
    { if(checkCode5 != ChecksumTable.checksums[5]) return;
        fillBackground(g, 0);
        g.setFont(gameFont);
        // Wraps at MAX_VALUE - 1, an even number, so parity still alternates across the wrap: odd
        // 2147483645 becomes 0. drawResult depends on this to blink its text every other frame.
        blinkFrame = (blinkFrame + 1) % (Integer.MAX_VALUE-1);
        drawScreen(g);
    }
    
    private void drawScreen(Graphics graphics)
    {   
    	if(checkCode3 != ChecksumTable.checksums[3]) return;
    	graphics.setClip(0, 0, screenWidth, screenHeight);
    	
    	// While a message is shown, the key is stashed and replaced by 9999 (no key), so the
    	// screen drawn below ignores input.
    	if (busy)
    	{
    		savedValue = keyAction;
    		keyAction = 9999;    		
    	}
    	
    	// diceValue selects the screen; values without a case draw nothing beyond the background.
    	switch(diceValue)
    	{
    		case 0:
                drawLogo(graphics);
    			break;
    		
    		case 1:
    			drawMenuState(graphics);
    			break;
    		
    		case 2: 
                drawLoading(graphics);
    			break;
    		
    		case 3: 
    			drawGame(graphics);
    			break;
        		
    		case 4:
                drawResult(graphics);
    			break;
    		
    		case 8: 
    			drawSettings(graphics);
    			break;
    	}
         
        if (gameOver) 
        	updateTurn();
        // The stashed key is restored before the message code runs, so only the message sees it.
        // savedValue is then reset to 9999 for the next frame.
        if(busy)
        {
        	if (savedValue != 9999)
        		keyAction = savedValue;
        	updateMessageTimer();
            paintMessage(graphics);
            savedValue = 9999;
        }
       
        if(dirty) renderFrame(graphics);
    }
 
	/**
	 * Result screen for phases 0 and 10. It blinks red text and waits for advanceWaitCounter(20)
	 * or any key before moving to phase 1 with -1 or 1 respectively.
	 */
	private void drawResult(Graphics graphics) {
		if (checkCode7 != ChecksumTable.checksums[7]) return;
		drawScene(graphics);
        switch(phase){
        case 0:
            if(blinkFrame % 2 == 0) {
                graphics.setColor(0xff0000);
                graphics.drawString("\u6e38\u620f\u7ed3\u675f", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            }
            if(!advanceWaitCounter(20) && keyAction == 9999) return;
            setPhase((byte) 1,-1);
            break;
        case 10:
            if(blinkFrame % 2 == 0) {
                graphics.setColor(0xff0000);
                graphics.drawString("\u6e38\u620f\u80dc\u5229", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            }
            if(!advanceWaitCounter(20) && keyAction == 9999) return;
            setPhase((byte) 1,1);
            break;
       
        default:
            break;
		}
		
	}

	private void drawLogo(Graphics graphics) {
		if(checkCode0 != ChecksumTable.checksums[0]) return;
        try{
    		// The post-increment advances one step per paint: 0 shows image 0, 1 shows image 1, 2
    		// leaves the logo state.
    		switch(phase++) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(diceImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);    
                deadline = System.currentTimeMillis();
                break;
            case 1:
            	// Each image stays at least 1500 ms from the recorded deadline unless a key is
            	// pending. The sleep happens on the painting thread.
            	if (1500 - (System.currentTimeMillis() - deadline) > 0 && keyAction == 9999)
                	Thread.sleep(1500 - (System.currentTimeMillis() - deadline));	
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(diceImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);    
            	deadline = System.currentTimeMillis();
                break;
            case 2:
                setPhase((byte) 1,-3);
                if (1500 - (System.currentTimeMillis() - deadline) > 0 && keyAction == 9999 )
                    Thread.sleep(1500 - (System.currentTimeMillis() - deadline));
                break;
    			}
    		}catch(Exception e){
                debugPrint("error in logo");
            	}
	}

	/**
	 * Loads a map from the resource "/map" + mapIndex
	 * 
	 * @param mapIndex
	 *            the index of the map resource
	 */
	private void loadMap(int mapIndex) {
		if(checkCode4 != ChecksumTable.checksums[4]) return;
		
        DataInputStream dis = null;
        InputStream street = null;
        
        try
        {
            street = GameMidlet.midlet.getClass().getResourceAsStream("/map" + mapIndex);

            /* Create a DataInputStream to facilitate reading of primitive types */
            dis = new DataInputStream(street);             
            // Width and height are stored as signed bytes and mapped back to 0..255; for example,
            // -56 becomes 200.
            mapWidth = dis.readByte();
            mapWidth = (short)(mapWidth < 0?256 + mapWidth:mapWidth);
            mapHeight = dis.readByte();
            mapHeight = (short)(mapHeight < 0?256 + mapHeight:mapHeight);
            
            // Allocate memory for the map layers
            tileLayer = new byte[mapWidth][mapHeight];
            tileValues = new byte[mapWidth][mapHeight];
            mapgrid = new byte[mapWidth][mapHeight];

            // Read the run-length encoded cells, three bytes per cell
            int col = 0;
            // The run counter persists across the outer loop, so a run may continue onto the next
            // column.
            short numRepeatedCells = 0;
            byte arr[] = new byte[3];            
            
            for(int row = 0;row < mapWidth;row++)
            {
                for(col = 0;col < mapHeight;col++)
                {
                    if(numRepeatedCells > 0)
                    {
                        numRepeatedCells--;
                    }
                    else
                    {
                    	byte elem = dis.readByte();

                        /* A byte value of -2 starts a run that repeats the previous cell */
                        if(elem == -2)
                        {
                        	// A run of count cells reuses the last triple in arr: this cell plus
                        	// count - 1 more. For example, -2 followed by 3 fills three cells.
                        	short count = dis.readShort();
                            // Read in the length of the run
                            numRepeatedCells = (short)(count - 1);
                        }
                        else
                        { arr[0] = elem;
                          arr[1] = dis.readByte();
                          arr[2] = dis.readByte();
                        }
                    }

                    tileLayer[row][col] = arr[0];  
                    tileValues[row][col] = arr[1];
                    mapgrid[row][col] = arr[2];
                }
            }
            
            // Runs inside the try, so failures here are also only logged. After any exception the
            // map fields may be partly filled.
            buildPathNodes();
         
            dis.close();
            
            dis = null;
            street = null;
        }
        catch(Exception e)
        {
            debugPrintLine("loadMap error");
        }
    }

	/**
	 * Builds one node per building cell (types 20..39) and groups chains of type-20 nodes. It then
	 * builds the route and sets currentPlayer, which starts at 0 and is overridden by a type-10
	 * road cell if one exists.
	 */
	private void buildPathNodes() {
		if(checkCode4 != ChecksumTable.checksums[4]) return;
	    	// Count building-type cells (types 20..39)
		    int buildingCount = 0;
		    for(int col=0; col<mapgrid.length; col++){
		        for(int row=0; row<mapgrid[col].length; row++){
		            if(mapgrid[col][row]>=20 && mapgrid[col][row]<=39){
		                buildingCount++;
		            }
		        }
		    }
		    
		    // Counted first so the array has exactly one row per building cell. Columns, rows and
		    // node indexes are stored as bytes, so they must stay within 127.
		    objects=new byte[buildingCount][10];
		    // Per node:
		    //  [0] building type
		    //  [1] col (grid X)
		    //  [2] row (grid Y)
		    //  [6] group id (-1=unassigned)
		
		    // Lookup: which node is at grid (col,row). -1 = not a node.
		    mapCenters=new byte[mapWidth*mapHeight];
	       
		    for(int i=0;i<mapCenters.length;i++) mapCenters[i]=-1;
		
		    // Fill nodes from building-type cells
		    int n=0;
		    for(int col=0; col<mapgrid.length; col++){
		        for(int row=0; row<mapgrid[col].length; row++){
		            if(mapgrid[col][row]>=20 && mapgrid[col][row]<=39){
		                objects[n][0]=mapgrid[col][row];
		                objects[n][1]=(byte)col;
		                objects[n][2]=(byte)row;
		                objects[n][3]=-1;
		                objects[n][4]=0;
		                objects[n][5]=-1;
		                objects[n][6]=-1;
		                // The lookup index is row * mapWidth + col, with -1 where there is no
		                // node.
		                mapCenters[row*mapWidth+col]=(byte)n;
		                n++;
		            }
		        }
		    }
		   
		    // Group connected type-20 nodes: follow the chain along one diagonal in both
		    // directions; only when nothing is found there, try the other diagonal.
		byte routeCounter=0;
		for(byte nodeIdx=0; nodeIdx < objects.length; nodeIdx++)
		        {
		            // Only ungrouped type-20 nodes start a group, so group ids run 0, 1, 2 without
		            // gaps.
		            if(objects[nodeIdx][0]!=20||objects[nodeIdx][6]!=-1)continue;
		            objects[nodeIdx][6]=routeCounter;
		            
		            boolean searchOtherDiagonal=true;
		            boolean searching=true;
		            int step=0;
		            byte cc=objects[nodeIdx][1];
		            byte cr=objects[nodeIdx][2];
		            while(searching){
		                switch(step){
		                case 0:
		                    // A diagonal step moves two columns and one row. cc and cr accumulate,
		                    // so the walk continues along the chain until it meets a cell that is
		                    // not type 20, an already grouped node, or the edge.
		                    cc+=2;
		                    if(cc<mapWidth){
		                        cr++;
		                        if(cr<mapHeight){
		                            if(mapgrid[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<objects.length;j++)
		                                    if(objects[j][1]==cc&&objects[j][2]==cr&&objects[j][6]==-1)
		                                    {objects[j][6]=routeCounter;searchOtherDiagonal=false;break;}
		                                // No ungrouped node exists at a type-20 cell here, so the
		                                // walk ends in this direction and turns to the opposite
		                                // one.
		                                if(j==objects.length)step=1;
		                                continue;
		                            }
		                            step=1;
		                            continue;
		                        }
		                    }
		                    step=1;
		                    continue;
		                case 1:
		                    cc=objects[nodeIdx][1];
		                    cr=objects[nodeIdx][2];
		                    step=2;
		                    continue;
		                case 2:
		                    cc-=2;
		                    if(cc>=0){
		                        cr--;
		                        if(cr>=0){
		                            if(mapgrid[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<objects.length;j++)
		                                    if(objects[j][1]==cc&&objects[j][2]==cr&&objects[j][6]==-1)
		                                    {objects[j][6]=routeCounter;searchOtherDiagonal=false;break;}
		                                if(j==objects.length)searching=false;
		                                continue;
		                            }
		                            searching=false;
		                            continue;
		                        }
		                    }
		                    searching=false;
		                    continue;
		                default:
		                    continue;
		                }
		            }
		            
		            step=0;
		            cc=objects[nodeIdx][1];
		            cr=objects[nodeIdx][2];
		            // Runs only if the first diagonal added nothing. It walks (+2,-1) and then
		            // (-2,+1) from the start node.
		            while(searchOtherDiagonal){
		                switch(step){
		                case 0:
		                    cc+=2;
		                    if(cc<mapWidth){
		                        cr--;
		                        if(cr>=0){
		                            if(mapgrid[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<objects.length;j++)
		                                    if(objects[j][1]==cc&&objects[j][2]==cr&&objects[j][6]==-1)
		                                    {objects[j][6]=routeCounter;break;}
		                                if(j==objects.length)step=1;
		                                continue;
		                            }
		                            step=1;
		                            continue;
		                        }
		                    }
		                    step=1;
		                    continue;
		                case 1:
		                    cc=objects[nodeIdx][1];
		                    cr=objects[nodeIdx][2];
		                    step=2;
		                    continue;
		                case 2:
		                    cc-=2;
		                    if(cc>=0){
		                        cr++;
		                        if(cr<mapHeight){
		                            if(mapgrid[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<objects.length;j++)
		                                    if(objects[j][1]==cc&&objects[j][2]==cr&&objects[j][6]==-1)
		                                    {objects[j][6]=routeCounter;break;}
		                                if(j==objects.length)searchOtherDiagonal=false;
		                                continue;
		                            }
		                            searchOtherDiagonal=false;
		                            continue;
		                        }
		                    }
		                    searchOtherDiagonal=false;
		                    continue;
		                default:
		                    continue;
		                }
		            }
		            
		            routeCounter++;
		        }
		    currentPlayer = 0;
		    
		boolean clockwise = true;
	     
	    buildRoute(clockwise);
	}

    /**
     * Precondition: road cells (types 0..19) must form one closed loop in which each cell has a
     * diagonal road neighbour. The while loop exits only when every road cell has been placed.
     */
    private void buildRoute(boolean clockwise) 
    {		
    	if(checkCode2 != ChecksumTable.checksums[2]) return;
    	int n = 0; 
       
    	//Determine the route starting point: the first road cell (types 0..19)
    	byte[][] startPoint = new byte[1][2];
    	for (byte col = 0; col < mapgrid.length; col++)
	   	{
    		for(byte row=0; row<mapgrid[col].length; row++)
            {
	    		// n counts every road cell. The start is the first road cell in column-major
	    		// order, taken only when n was 0.
	    		if(mapgrid[col][row] >= 0 && mapgrid[col][row] <= 19 && n++ == 0) 
	    		{
	    		   startPoint[0][0] = col;
	    		   startPoint[0][1] = row;
	    		}
	    	}
	   	 }
      
        //Build the route by walking diagonally along road cells, never stepping back
    	cardDefs = new byte[n][10];
    	
    	cardDefs[0][0] = startPoint[0][0];
    	cardDefs[0][1] = startPoint[0][1];

    	n = 1;
    	int max = mapgrid.length;
    	int max2 = mapgrid[0].length;
    	
    	
    	// Neighbours are tried in the order (+2,+1), (+2,-1), (-2,-1), (-2,+1). cardDefs[n - 2] is
    	// the cell before the current one and is excluded so the walk never steps back. The first
    	// step has no such cell to check.
    	while(n < cardDefs.length) 
    	{
    		if(n - 2 >= 0) 
    		{
    			if((startPoint[0][0] + 2 < max && startPoint[0][1] + 1 < max2) && (mapgrid[startPoint[0][0] + 2]
    			  [startPoint[0][1] + 1] >= 0 && mapgrid[startPoint[0][0] + 2][startPoint[0][1] + 1] <= 19) 
    			  && (startPoint[0][1] + 1 != cardDefs[n - 2][1] || startPoint[0][0] + 2 != cardDefs[n - 2][0]))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] +=2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;	
    			}
    			else if((startPoint[0][0]+2 < max && startPoint[0][1]-1 >= 0) 
    			 && (mapgrid[startPoint[0][0] + 2][startPoint[0][1] - 1] >= 0 
    					&& mapgrid[startPoint[0][0] + 2][startPoint[0][1] - 1] <= 19) 
    			 && (startPoint[0][1] - 1 != cardDefs[n - 2][1] || startPoint[0][0] + 2 != cardDefs[n - 2][0])) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] += 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if(startPoint[0][0] - 2 >= 0 && startPoint[0][1] - 1 >= 0
    				&& (mapgrid[startPoint[0][0] - 2][startPoint[0][1] - 1] >= 0 && mapgrid[startPoint[0][0] - 2][startPoint[0][1] - 1] <= 19) 
    				&& (startPoint[0][1] - 1 != cardDefs[n - 2][1] || startPoint[0][0] - 2 != cardDefs[n - 2][0])) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if(startPoint[0][0] - 2 >= 0 && startPoint[0][1] + 1 < max2 
    				&& (mapgrid[startPoint[0][0] - 2][startPoint[0][1] + 1] >= 0 
    					&& mapgrid[startPoint[0][0] - 2][startPoint[0][1] + 1] <= 19)
    				&& (startPoint[0][1] + 1 != cardDefs[n - 2][1] || startPoint[0][0] - 2 != cardDefs[n - 2][0])) {
    				startPoint[0][1]++;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];   				
    				n++;
    			}
    		} else {
    			if((startPoint[0][0] + 2 < max && startPoint[0][1] + 1 < max2) 
    					&& (mapgrid[startPoint[0][0] + 2][startPoint[0][1] + 1] >= 0 
    					&& mapgrid[startPoint[0][0] + 2][startPoint[0][1] + 1] <= 19))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] += 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if((startPoint[0][0] + 2 < max && startPoint[0][1] - 1 >= 0) 
    					&& (mapgrid[startPoint[0][0] + 2][startPoint[0][1] - 1] >= 0 
    					&& mapgrid[startPoint[0][0] + 2][startPoint[0][1] - 1] <= 19)) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] += 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;    				
    			} else if((startPoint[0][0] - 2 >= 0 && startPoint[0][1] - 1 >= 0) &&
    					(mapgrid[startPoint[0][0] - 2][startPoint[0][1] - 1] >= 0 
    					&& mapgrid[startPoint[0][0] - 2][startPoint[0][1] - 1] <= 19)) {
    				startPoint[0][1]--;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if((startPoint[0][0] - 2 >= 0 && startPoint[0][1] + 1 < max2) && 
    					(mapgrid[startPoint[0][0] - 2][startPoint[0][1] + 1] >= 0 
    					&& mapgrid[startPoint[0][0] - 2][startPoint[0][1] + 1] <= 19))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];    				
    				n++;
    			}
    		} 
    		
    	}
    
    
    	for(n = 0; n < cardDefs.length; n++)
    	{	
    		// Column and row are read before [0] and [1] are overwritten. Layout afterwards: [0]
    		// tile value, [1] column, [2] row, [3] road type, [4]..[8] -1, [9] 0.
    		byte column = cardDefs[n][0];
    		byte row = cardDefs[n][1];
    		
    		cardDefs[n][0] = tileValues[column][row];
    		cardDefs[n][1] = column;
    		cardDefs[n][2] = row;   		
    		cardDefs[n][3] = mapgrid[column][row];
    		cardDefs[n][4] = cardDefs[n][5] = cardDefs[n][6] = cardDefs[n][7] = cardDefs[n][8] = -1;
    		cardDefs[n][9] = 0;   		
    		
    	// Link road cells of types 0..2 to an adjacent building node
    	if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2 
    		&& (column - 2 >= 0 && row - 1 >= 0) && (mapgrid[column - 2][row - 1] == 20 
    			|| mapgrid[column - 2][row - 1] == 21)) 
    	{
    		for(byte j = 0; j < objects.length; j++)
    		{	
    			if(objects[j][1] == column - 2 && objects[j][2] == row - 1)
    			{
    				cardDefs[n][5] = j;
    				cardDefs[n][6] = mapgrid[column - 2][row - 1];
    				break;
    			}		
    		}
    	} 
    	else if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2
    		&& (column+2 < mapgrid.length && row-1 >= 0) && (mapgrid[column+2][row-1] == 20 
    			|| mapgrid[column+2][row-1] == 21)) 
    	{
    		for(byte x = 0; x < objects.length; x++) 
    		{
    			if(objects[x][1] == column+2 && objects[x][2] == row-1) 
    			{
    				cardDefs[n][5] = x;
    				cardDefs[n][6] = mapgrid[column+2][row-1];
    				break;
    			}
    		}
    	}
    	else if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2
    			&& column-4 >= 0 && (mapgrid[column-4][row] == 21)) 
    	{
    		for(byte y = 0; y < objects.length; y++) {
    			if(objects[y][1] == column-4 && objects[y][2] == row) {
    					cardDefs[n][5] = y;
    					cardDefs[n][6] = mapgrid[column-4][row];
    					break;
    				}
    		}
    				
    		} else if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2
    			&& column+4 < mapgrid.length && (mapgrid[column+4][row] == 21)) {
    				for(byte y = 0; y < objects.length; y++) {
    					if(objects[y][1] == column+4 && objects[y][2] == row) {
    						cardDefs[n][5] = y;
    						cardDefs[n][6] = mapgrid[column+4][row];
    						break;
    					}
    				}
    			}
    		}
    		// Store the direction to the next cell in [7] and from the previous cell in [8]
    		for(int i = 0;i < cardDefs.length;i++)
            {
                int next = i + 1;
                
                if (next == cardDefs.length)
                	next = 0;
                if(cardDefs[i][1] + 2 == cardDefs[next][1] && cardDefs[i][2]
                  - 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 2;
                    cardDefs[next][8] = 1;
                }
                else if(cardDefs[i][1] - 2 == cardDefs[next][1]
                  && cardDefs[i][2] - 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 4;
                    cardDefs[next][8] = 3;
                }
                else if(cardDefs[i][1] - 2 == cardDefs[next][1]
                  && cardDefs[i][2] + 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 1;
                    cardDefs[next][8] = 2;
                }
                else if(cardDefs[i][1] + 2 == cardDefs[next][1]
                  && cardDefs[i][2] + 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 3;
                    cardDefs[next][8] = 4;
                }
                else     
                {
                	debugPrintLine("error in constructPath()");
                }           
            }
            
          
		//Index the route cells by grid position and find the starting cell
		boardMap = new byte[mapWidth * mapHeight];
		
		for (int count = 0; count < boardMap.length; count++) 
		{
			boardMap[count] = -1;		
		}
				
		for (byte i = 0; i < cardDefs.length;i++)
		{
			byte row = cardDefs[i][2];
			byte col = cardDefs[i][1];
		
			boardMap[row * mapWidth + col] = i;
			switch (cardDefs[i][3])
			{
				// If several road cells have type 10, the last one on the route sets
				// currentPlayer.
				case 10:	
               		currentPlayer = i;                    
                	break;
				
           }             
		}
	}
}
