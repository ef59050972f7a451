/*
 * Holds a transit map as one array of NodeData, where a "Line" node is a segment with two end
 * points and every other type is a single-point station, and lets the user draw, edit, save,
 * export and route over it. The public handlers mp, md, mr, mm, mwm, kp and kr take mouse and key
 * events, change the tool state, the offsets and zoom or the node array, and then repaint;
 * paintComponent draws everything through drawOnCanvas. A map point shows at coordinate ×
 * zoomLevel + offset, and clicks are turned back into map points with (pixel − offset) /
 * zoomLevel. Creating and removing nodes, and the dialog edits of name, name location, type and
 * pattern, push UndoAction entries, which undo and redo move between two stacks. Routing rebuilds
 * every layer into a JTPLine by walking its segments from a terminus, then runs A* over the
 * stations those lines link.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class Board extends JPanel{

	//X offset (offset to the right)
	public int xOffset = 0;
	
	//Y offset (offset downwards)
	public int yOffset = 0;
	
	//The last pressed mouse button
	private int dragB = 0;
	
	//The current tool selected by the user
	public int tool = 0;
	
	//The use type of the INode tool
	public  String toolType = "INode";
	
	//The current selected layer
	public int selLayer = 0;
	
	//The selected node or line, if there is one
	private int ndSel = -1;
	
	//The hovered node or line, if there is one
	private int ndHover = - 1;
	
	//Booleans for which 'special' keys are being pressed right now
	public boolean ctrlDown = false, shiftDown = false, altDown = false;
	
	//Guidelines on/off (toggled with ctrl+g)
	public boolean glsOn = false;
	
	//And the mouse presses/releases used for stuff like line and map dragging - can be up to 2 points to calculate offsets
	private int[] dragStart = new int[4], dragEnd = new int[2];
	
	//The start and end stations used for pathfinding
	public int pathFrom = -1, pathTo = -1;

	//Whether or not invisible nodes get drawn
	private boolean drawInvis = true;
	
	//Whether or not we're actively drawing a line
	private boolean drawingLine = false;
	
	//Whether or not the cursor has been snapped
	private boolean cursorSnapped = false;
	
	//Whether or not the mouse move came from something by the application
	private boolean robotMM = false;
	
	//The undo and redo stacks
	private UndoAction[] uas = new UndoAction[0], redos = new UndoAction[0];
	
	//The JTP lines this map represents - used for pathfinding
	private JTPLine[] lines = new JTPLine[0];
	
	//The most recently found path
	public JTPRoute path = null;
	
	//The main window
	public Main main;
	
	//The zoom level of the map
	public double zoomLevel = 1.0;
	
	//Anti-aliasing on or off (can be toggled with ctrl+a)
	private boolean aaOn = false;
	
	//The node data saved
	public NodeData[] nd = new NodeData[0];
	
	//The line intersections
	private LineIntersection[] intersections = new LineIntersection[0];
	
	//The guidelines (used for point snapping)
	private Guideline[] guidelines = new Guideline[0], glsToDraw = new Guideline[0];
	
	//Creates a simplified (one-line) version of the map data which can be inserted into a bufferedreadr
	private String exportMapData() {
		// Builds a single line: "JTP:" plus the two offsets, then the layer strings joined by ':'
		// and closed with ';', then the node strings joined by ':' and ended with a newline. For
		// offsets 5 and -3 and layers A and B the text starts "JTP:5,-3;A:B;". importMapData
		// splits on these same characters, so the round trip relies on Layer and NodeData strings
		// not containing ':' or ';'. With no nodes the text ends right after the layer section's
		// ';'.
		String data = "JTP:" + xOffset + "," + yOffset + ";";
		
		//The map layers
		for(int i = 0; i < main.layers.length; i++) {
			data += main.layers[i].toString();
			data += i == main.layers.length - 1 ? ";" : ":";
		}
		
		//And the nodes data
		for(int i = 0; i < nd.length; i++) {
			// Null entries are skipped, so they are neither written nor followed by a separator.
			if(!(nd[i] == null))
				data += nd[i].toString() + (i == nd.length - 1 ? "\n" : ":");
		}
		
		return data;
	}
	
	//Parses the one-line map data and loads it into this board
	private void importMapData(String data) {
		if(data.substring(0, 4).equals("JTP:")) {
			
			// String.split drops trailing empty strings, so "JTP:0,0;A;" yields only two parts;
			// that is why the node section is read only when a third part exists.
			String[] parts = data.substring(4).split(";");
			
			String[] offsets = parts[0].split(",");
			
			xOffset = Integer.parseInt(offsets[0]);
			yOffset = Integer.parseInt(offsets[1]);
			
			String[] layers = parts[1].split(":");
			
			main.layers = new Layer[layers.length];
			// The empty layer only serves as a receiver for parseString; each piece becomes a
			// Layer stored in a new main.layers array that replaces the old one.
			Layer layobj = new Layer("", null);
			
			for(int i = 0; i < layers.length; i++) {
				main.layers[i] = layobj.parseString(layers[i]);
			}
			
			// The opened map starts on its first layer, as the layer box does. Layer names shown
			// elsewhere are refreshed from the new layers.
			selLayer = 0;
			main.lw.updateNames(main.layers);
			
			//A map saved without nodes has no node section
			String[] ndInfo = parts.length > 2 ? parts[2].split(":") : new String[0];
			
			nd = new NodeData[ndInfo.length];
			// The same pattern for nodes: the dummy instance is only used to call parseString, and
			// nd is replaced as a whole.
			NodeData ndObj = new NodeData(0, "", new int[]{0, 0});
			
			for(int i = 0; i < ndInfo.length; i++) {
				nd[i] = ndObj.parseString(ndInfo[i]);
			}
		}
	}
	
	//Opens a map file
	private void openFile() {
		// Only the first line is read, matching exportMapData, which writes the whole map on one
		// line. Any exception, including one from a malformed file, is printed; fields that
		// importMapData had already set before the failure keep their new values.
		try {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileFilter(new FileFilter() {
				
				@Override
				public String getDescription() {
					return "JTP files (*.jtp)";
				}
				
				@Override
				public boolean accept(File f) {
					// Directories must pass so the user can browse into them; other files need a
					// name longer than four characters that ends in ".jtp", so a file named just
					// ".jtp" is not listed.
					return ((f.getName().length() > 4) && f.getName().substring(f.getName().length() - 4).equals(".jtp")) || f.isDirectory();
				}
			});
			
			if(jfc.showOpenDialog(main) == JFileChooser.APPROVE_OPTION) {
				
				File f = jfc.getSelectedFile();
				
				// A chosen name without the extension gets it appended, so picking "city" opens
				// "city.jtp"; a file that is missing or unreadable is silently ignored.
				if(f.getName().length() < 4 || !f.getName().substring(f.getName().length() - 4).equals(".jtp")) {
					f = new File(f.getAbsolutePath() + ".jtp");
				}
				
				if(f.exists() && f.canRead()) {
					BufferedReader reader = new BufferedReader(new FileReader(f.getAbsolutePath()));
					String input = reader.readLine();
					reader.close();
					
					importMapData(input);
				}
			}
		} catch(Exception ee) {
			ee.printStackTrace();
		}
	}
	
	//Saves a map file
	private void saveFile() {
		// The same filter and extension rule as openFile apply. The file is created first because
		// File.canWrite is false for a file that does not exist yet; FileWriter then replaces any
		// previous content with the single line from exportMapData.
		try {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileFilter(new FileFilter() {
				
				@Override
				public String getDescription() {
					return "JTP files (*.jtp)";
				}
				
				@Override
				public boolean accept(File f) {
					return ((f.getName().length() > 4) && f.getName().substring(f.getName().length() - 4).equals(".jtp")) || f.isDirectory();
				}
			});
			
			if(jfc.showSaveDialog(main) == JFileChooser.APPROVE_OPTION) {
				
				File f = jfc.getSelectedFile();
				
				if(f.getName().length() < 4 || !f.getName().substring(f.getName().length() - 4).equals(".jtp")) {
					f = new File(f.getAbsolutePath() + ".jtp");
				}
				
				if(!f.exists())
					f.createNewFile();
				
				if(f.canWrite()) {
					BufferedWriter writer = new BufferedWriter(new FileWriter(f.getAbsolutePath()));
					
					writer.write(exportMapData());
					
					writer.close();
				}
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	//Opens the export window
	private void promptExport() {
		// The window only gathers options: the quality field is parsed as the zoom factor for the
		// image, default 3, and the checkbox sets anti-aliasing for it. A quality that
		// Double.parseDouble rejects throws inside the listener before dispose, so the window
		// stays open.
		JFrame exportWindow = new JFrame();
		exportWindow.setTitle("JTP");
		exportWindow.setIconImage(main.windowIcon.getImage());
		
		Border b =BorderFactory.createEmptyBorder(10, 10, 10, 10);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(b);
		
		JLabel label = new JLabel("Export options", JLabel.CENTER);
		Font f = label.getFont();
		label.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		
		JPanel optionsPnl = new JPanel(new BorderLayout());
		optionsPnl.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		
		JPanel face = new JPanel(new BorderLayout());
		
		JLabel qualityLbl = new JLabel("Export quality:  ");
		JTextField qualityInput = new JTextField(5);
		
		qualityInput.setText("3");
		
		face.add(qualityLbl, BorderLayout.WEST);
		face.add(qualityInput, BorderLayout.EAST);
		
		optionsPnl.add(face, BorderLayout.NORTH);
		
		JPanel aaPnl = new JPanel(new BorderLayout());
		
		JLabel aaLbl = new JLabel("Antialiasing:");
		JCheckBox aaInput = new JCheckBox();
		
		aaInput.setSelected(true);
		
		aaPnl.add(aaLbl, BorderLayout.WEST);
		aaPnl.add(aaInput, BorderLayout.EAST);
		
		optionsPnl.add(aaPnl, BorderLayout.SOUTH);
		
		JButton exportBtn = new JButton("Export");
		exportBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ev) {
				exportIMG(Double.parseDouble(qualityInput.getText()), aaInput.isSelected());
				exportWindow.dispose();
			}
		});
		
		mainPanel.add(label, BorderLayout.NORTH);
		mainPanel.add(optionsPnl, BorderLayout.CENTER);
		mainPanel.add(exportBtn, BorderLayout.SOUTH);
		
		exportWindow.add(mainPanel);
		
		exportWindow.pack();
		exportWindow.setLocationRelativeTo(null);
		exportWindow.setVisible(true);
	}
	
	//Exports the picture
	private void exportIMG(double quality, boolean aa) {
		// Renders the map off-screen by temporarily overriding zoomLevel, aaOn and both offsets,
		// calling paintComponent on the image's Graphics, then restoring them. The offsets come
		// back straight after painting, while zoom and anti-aliasing are restored only after the
		// file dialog has closed.
		double z = zoomLevel;
		boolean AA = aaOn;
		zoomLevel = quality;
		aaOn = aa;
		
		// Bounding-box sentinels: each node can only lower imgL and imgU and raise imgR and imgD.
		int imgR = Integer.MIN_VALUE, imgD = Integer.MIN_VALUE, imgL = Integer.MAX_VALUE, imgU = Integer.MAX_VALUE;
		
		for(int i =0 ; i < nd.length; i++) {
			// A Line node has four coordinates and contributes both ends; any other node
			// contributes its single point.
			int l = nd[i].coords.length > 2 ? Math.min(nd[i].coords[0], nd[i].coords[2]) : nd[i].coords[0];
			int u = nd[i].coords.length > 2 ? Math.min(nd[i].coords[1], nd[i].coords[3]) : nd[i].coords[1];
			int r = nd[i].coords.length > 2 ? Math.max(nd[i].coords[0], nd[i].coords[2]) : nd[i].coords[0];
			int d = nd[i].coords.length > 2 ? Math.max(nd[i].coords[1], nd[i].coords[3]) : nd[i].coords[1];
			
			imgL = Math.min(l, imgL);
			imgU = Math.min(u, imgU);
			imgR = Math.max(r, imgR);
			imgD = Math.max(d, imgD);
		}
		
		// The box gets a 100-unit margin on every side before scaling. Nodes spanning x 50 to 250
		// at quality 2 give zpbLeft (50 − 100) × 2 = −100 and a width of (250 − 50 + 200) × 2 =
		// 800 pixels.
		int zpbLeft = (int)((imgL - 100) * zoomLevel), zpbUp = (int)((imgU - 100) * zoomLevel);
		int zpImgWidth = (int)((imgR - imgL + 200) * zoomLevel), zpImgHeight = (int)((imgD - imgU + 200) * zoomLevel);
		
		BufferedImage bimg = new BufferedImage(zpImgWidth,  zpImgHeight, BufferedImage.TYPE_INT_RGB);
		Graphics gc = bimg.getGraphics();
		
		int xo = xOffset, yo = yOffset;
		// With xOffset = −zpbLeft, the map point imgL − 100 lands at pixel 0; in the example
		// xOffset is 100 and x 50 draws at 50 × 2 + 100 = 200, which leaves the scaled 100-unit
		// margin.
		xOffset = 0 - zpbLeft;
		yOffset = 0 - zpbUp;
		
		gc.setColor(Color.white);
		gc.fillRect(0, 0, zpImgWidth, zpImgHeight);
		
		paintComponent(gc);
		
		xOffset = xo;
		yOffset = yo;
		
		gc.dispose();
		
		JFileChooser jfc = new JFileChooser();
		FileFilter jpgFtr = new FileFilter() {
			
			@Override
			public String getDescription() {
				return "Joint Photographic Expert Group files (*.jpg, *.jpeg)";
			}
			
			@Override
			public boolean accept(File f) {
				return ((f.getName().length() > 4) && (f.getName().substring(f.getName().length() - 4).equals(".jpg") || f.getName().substring(f.getName().length() - 5).equals(".jpeg"))) || f.isDirectory();
			}
		};
		FileFilter pngFtr = new FileFilter() {
			
			@Override
			public String getDescription() {
				return "Portable Network Graphic files (*.png)";
			}
			
			@Override
			public boolean accept(File f) {
				return ((f.getName().length() > 4) && f.getName().substring(f.getName().length() - 4).equals(".png")) || f.isDirectory();
			}
		};
		
		// JFileChooser's first choosable filter is the accept-all filter by default; removing it
		// leaves only the JPEG and PNG filters added next.
		FileFilter[] ff = jfc.getChoosableFileFilters();
		if(ff.length > 0)
			jfc.removeChoosableFileFilter(ff[0]);
		
		jfc.addChoosableFileFilter(jpgFtr);
		jfc.addChoosableFileFilter(pngFtr);
		
		if(jfc.showSaveDialog(main) == JFileChooser.APPROVE_OPTION) {
			try {
				
				File f = jfc.getSelectedFile();
				
				// The extension is taken from the last dot, dot included: "map.jpg" keeps ".jpg",
				// "map" becomes "map.png", and "map.txt" becomes "map.txt.png" with ext ".png".
				int dot = f.getName().lastIndexOf(".");
				String ext = dot == -1 ? "" : f.getName().substring(dot);
				
				//Unknown or missing extensions are saved as PNG
				if(f.getName().length() < 4 || ext.isEmpty() || !".jpg.jpeg.png".contains(ext)) {
					f = new File(f.getAbsolutePath() + ".png");
					ext = ".png";
				}
				
				if(!f.exists())
					f.createNewFile();
				
				if(f.canWrite()) {
					BufferedWriter writer = new BufferedWriter(new FileWriter(f.getAbsolutePath()));
					
					writer.write(exportMapData());
					
					writer.close();
				}
				
				// ImageIO takes the format name without the dot, so "jpg", "jpeg" or "png".
				ImageIO.write(bimg, ext.substring(1), f);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		zoomLevel = z;
		aaOn = AA;
	}
	
	//Redoes the last action being undone
	public void redo() {
		// Takes the newest entry off redos, pushes it back onto uas and re-applies it. Nodes are
		// found by reference, not by equal content; when the node is not in nd, as for a Create
		// being redone, ndIndex stays 0 and is not used.
		if(redos.length > 0) {
			UndoAction ua = redos[redos.length - 1];
			
			UndoAction[] uag = Arrays.copyOf(uas, uas.length + 1);
			uag[uag.length - 1] = ua;
			uas = uag;
			redos = Arrays.copyOf(redos, redos.length - 1);
			
			int ndIndex = 0;
			for(int i = 0; i < nd.length; i++) {
				if(nd[i] == ua.nd) {
					ndIndex = i;
					break;
				}
			}
			
			switch(ua.type) {
			// Redoing a creation appends the node at the end of nd, whatever position it held
			// before the undo.
			case "Create":
				NodeData[] ndg = Arrays.copyOf(nd, nd.length + 1);
				ndg[ndg.length - 1] = ua.nd;
				nd = ndg;
				break;
				
			case "Remove":
				for(int i = ndIndex; i < nd.length - 1; i++) {
					nd[i] = nd[i + 1];
				}
				nd = Arrays.copyOf(nd, nd.length - 1);
				break;
			
			// Modify entries re-apply afterVal; the pattern is stored as text and parsed back to
			// an int.
			case "ModifyNodeName":	nd[ndIndex].name = ua.afterVal;						break;
			case "ModifyNameLoc":	nd[ndIndex].nameLoc = ua.afterVal;					break;
			case "ModifyNodeType":	nd[ndIndex].type = ua.afterVal;						break;
			case "ModifyPattern":	nd[ndIndex].pattern = Integer.parseInt(ua.afterVal);break;
			}
		}
	}
	
	//Undoes the last action
	public void undo() {
		// Mirror of redo: pops the newest uas entry, pushes it onto redos, then reverses it.
		// Create removes the node found by reference, Remove reinserts it, and Modify entries
		// restore prevVal.
		if(uas.length > 0) {
			UndoAction ua = uas[uas.length - 1];
			
			UndoAction[] uag = Arrays.copyOf(redos, redos.length + 1);
			uag[uag.length - 1] = ua;
			redos = uag;
			uas = Arrays.copyOf(uas, uas.length - 1);
			
			int ndIndex = 0;
			for(int i = 0; i < nd.length; i++) {
				if(nd[i] == ua.nd) {
					ndIndex = i;
					break;
				}
			}
			
			switch(ua.type) {
			case "Create":
				for(int i = ndIndex; i < nd.length - 1; i++) {
					nd[i] = nd[i + 1];
				}
				nd = Arrays.copyOf(nd, nd.length - 1);
				break;
				
			case "Remove":
				// prevVal holds the index the node was removed from. Removing C from [A, B, C, D]
				// at 2 leaves [A, B, D]; undo grows the array to four, shifts D to 3 and puts C
				// back at 2.
				int index = Integer.parseInt(ua.prevVal);
				
				NodeData[] ndg = Arrays.copyOf(nd, nd.length + 1);
				for(int i = ndg.length - 1; i > index; i--) {
					ndg[i] = ndg[i - 1];
				}
				ndg[index] = ua.nd;
				nd = ndg;
				break;
			
			case "ModifyNodeName":	nd[ndIndex].name = ua.prevVal;						break;
			case "ModifyNameLoc":	nd[ndIndex].nameLoc = ua.prevVal;					break;
			case "ModifyNodeType":	nd[ndIndex].type = ua.prevVal;						break;
			case "ModifyPattern":	nd[ndIndex].pattern = Integer.parseInt(ua.prevVal);	break;
			}
		}
	}
	
	//Finds a click and the line it might hit - x and y are in map coordinates
	private int[] findClickLine(int x, int y, int layer) {
		// Returns {index, kind} for the first Line of the layer that the point hits, or index −1;
		// layer −1 matches every layer. Vertical segments count within 10 units on either side and
		// give kind 10, horizontal ones give 11. Other segments are hit anywhere inside their
		// bounding box, not by distance to the segment, so (0,0)-(100,100) is hit at (90,10).
		// Their kind gives the direction with y growing downward: 1 right and down, 0 right and
		// up, 2 left and down, 3 left and up.
		int nd0 = -1;
		int nd1 = -1;
		
		for(int i = 0; i < nd.length; i++) {
			if(!(nd[i].layer == layer || layer == -1) || !nd[i].type.equals("Line")) continue;
			
			if(nd[i].coords[0] == nd[i].coords[2]) {
				int up = Math.min(nd[i].coords[1], nd[i].coords[3]);
				int down = Math.max(nd[i].coords[1], nd[i].coords[3]);
				
				if((nd[i].coords[0] + 10) > x && (nd[i].coords[0] - 10) < x && y >= up && y <= down) {
					nd0 = i;
					nd1 = 10;
					break;
				} else continue;
			} else if(nd[i].coords[1] == nd[i].coords[3]) {
				int left = Math.min(nd[i].coords[0], nd[i].coords[2]);
				int right = Math.max(nd[i].coords[0], nd[i].coords[2]);
				
				if((nd[i].coords[1] + 10) > y && (nd[i].coords[1] - 10) < y && x >= left && x <= right) {
					nd0 = i;
					nd1 = 11;
					break;
				} else continue;
			}
			
			int left = Math.min(nd[i].coords[0], nd[i].coords[2]);
			int right = Math.max(nd[i].coords[0], nd[i].coords[2]);
			int up = Math.min(nd[i].coords[1], nd[i].coords[3]);
			int down = Math.max(nd[i].coords[1], nd[i].coords[3]);
			
			
			// The kind is set before the box test, so on a miss the second value may hold the kind
			// of the last diagonal checked; mr reads it only after checking that the index is not
			// −1.
			if((nd[i].coords[0] < nd[i].coords[2]) && (nd[i].coords[1] < nd[i].coords[3])) nd1 = 1;
			else if((nd[i].coords[0] < nd[i].coords[2]) && (nd[i].coords[3] <= nd[i].coords[1])) nd1 = 0;
			else if(nd[i].coords[1] < nd[i].coords[3]) nd1 = 2;
			else nd1 = 3;
			
			if(left > x || right < x || up > y || down < y) continue;
			
			nd0 = i;
			break;
		}
		
		return new int[] {nd0, nd1};
	}
	
	//Detects whether or not a point is on the window
	private boolean pointIsOnScreen(int x, int y) {
		// The point is shifted by the offsets only, then must lie strictly inside the panel's
		// width and height, so a point exactly on the border counts as off screen.
		return ((x + xOffset) > 0 && (y + yOffset) > 0 && (x + xOffset) < getWidth() && (y + yOffset) < getHeight());
	}
	
	//The slightly expensive part: the actual if statement needed to know if a point is on a guideline or not
	private boolean pointIsOnGuideline(Guideline g, int x, int y) {
		// Points within 10 units of the origin on both axes never count, so a guideline's own
		// point is not offered as a snap target. Angles run clockwise from straight up: 0 is up,
		// 90 right, 180 down, 270 left. Diagonals need equal horizontal and vertical distance, so
		// from (100,100) at 45 the point (130,70) matches and (130,71) does not. Any other angle
		// gives false.
		if((g.fromX + 10) > x && (g.fromX - 10) < x && (g.fromY + 10) > y && (g.fromY - 10) < y) return false;
		
		switch(g.angle) {
		case 0:		return (x == g.fromX && y < g.fromY);
		case 45:	return (x > g.fromX && y < g.fromY) ? Math.abs(x - g.fromX) == Math.abs(y - g.fromY) : false;
		case 90:	return (y == g.fromY && x > g.fromX);
		case 135:	return (x > g.fromX && y > g.fromY) ? Math.abs(x - g.fromX) == Math.abs(y - g.fromY) : false;
		case 180:	return (x == g.fromX && y > g.fromY);
		case 225:	return (x < g.fromX && y > g.fromY) ? Math.abs(x - g.fromX) == Math.abs(y - g.fromY) : false;
		case 270:	return (y == g.fromY && x < g.fromX);
		case 315:	return (x < g.fromX && y < g.fromY) ? Math.abs(x - g.fromX) == Math.abs(y - g.fromY) : false;
		}
		
		return false;
	}
	
	//Fills the guidelines array with a set of guidelines at the requested position
	private void createPointGuidelines(int x, int y) {
		// Adds eight guidelines from the point, one every 45 degrees, and appends rather than
		// replaces, so callers clear guidelines first, as findGuidelines does.
		for(int i = 0; i < 8; i++) {
			Guideline[] gl = Arrays.copyOf(guidelines, guidelines.length + 1);
			gl[gl.length - 1] = new Guideline(i * 45, x, y);
			guidelines = gl;
		}
	}
	
	//Calculates the guidelines at all current on-screen points
	private void findGuidelines() {
		// Rebuilt from scratch on each call: a set at every on-screen node point, another at the
		// far end of each Line, then a set at each on-screen crossing, which findIntersections
		// refreshes first.
		guidelines = new Guideline[0];
		
		//Find all on-screen points
		for(int i = 0; i < nd.length; i++) {
			if(pointIsOnScreen(nd[i].coords[0], nd[i].coords[1]))
				createPointGuidelines(nd[i].coords[0], nd[i].coords[1]);
			
			if(nd[i].type.equals("Line") && pointIsOnScreen(nd[i].coords[2], nd[i].coords[3]))
				createPointGuidelines(nd[i].coords[2], nd[i].coords[3]);
		}
		
		//Find their intersections
		findIntersections();
		
		if(intersections.length > 0) for(int i = 0; i < intersections.length; i++) {
			if(pointIsOnScreen(intersections[i].x, intersections[i].y))
				createPointGuidelines(intersections[i].x, intersections[i].y);
		}
	}
	
	//Calculates all line intersections
	private void findIntersections() {
		// Compares every ordered pair of Line nodes, so each crossing is met twice and each line
		// is also paired with itself. Pairs whose bounding boxes overlap are intersected as
		// infinite lines in the form A x + B y = C, so touching segments give their shared end.
		intersections = new LineIntersection[0];
		
		for(int _i = 0; _i < nd.length; _i++) {
			if(!nd[_i].type.equals("Line")) continue;
			
			for(int _j = 0; _j < nd.length; _j++) {
				if(!nd[_j].type.equals("Line")) continue;
				
				//Checks if the bounding boxes of the lines overlap
				if(Math.max(nd[_i].coords[0], nd[_i].coords[2]) >= Math.min(nd[_j].coords[0], nd[_j].coords[2]) &&
						Math.max(nd[_j].coords[0], nd[_j].coords[2]) >= Math.min(nd[_i].coords[0], nd[_i].coords[2]) &&
						Math.max(nd[_i].coords[1], nd[_i].coords[3]) >= Math.min(nd[_j].coords[1], nd[_j].coords[3]) &&
						Math.max(nd[_j].coords[1], nd[_j].coords[3]) >= Math.min(nd[_i].coords[1], nd[_i].coords[3])) {
				
					int[] li = nd[_i].coords;
					int[] lj = nd[_j].coords;
					
				    double A1 = li[3] - li[1];
				    double B1 = li[0] - li[2];
				    double C1 = A1 * li[0] + B1 * li[1];

				    double A2 = lj[3] - lj[1];
				    double B2 = lj[0] - lj[2];
				    double C2 = A2 * lj[0] + B2 * lj[1];

				    // Cramer's rule. For (0,0)-(10,10) and (0,10)-(10,0): A1 10, B1 −10, C1 0; A2
				    // −10, B2 −10, C2 −100; the denominator is −200, so x = (0 − 1000) / −200 = 5
				    // and y = (−1000 − 0) / −200 = 5.
				    double denominator = A1 * B2 - A2 * B1;

				    // A zero denominator means the lines are parallel, or a line is paired with
				    // itself, so there is no single crossing.
				    if (denominator == 0) continue;
				    else {
				        double intersectX = (B2 * C1 - B1 * C2) / denominator;
				        double intersectY = (A1 * C2 - A2 * C1) / denominator;
				        
				        boolean alreadyHere = false;
				        // Crossings are keyed by their rounded point. When one already exists
				        // there, the layers of both lines are added to its list unless already
				        // present, so lines holds distinct layer numbers.
				        for(int _k = 0; _k < intersections.length; _k++) {
				        	if(intersections[_k].x == Math.round((float)intersectX) && intersections[_k].y == Math.round((float)intersectY)) {
				        		alreadyHere = true;
				        		boolean iAlSet = false, jAlSet = false;
								for(int _l = 0; _l < intersections[_k].lines.length; _l++) {
									int lyr = intersections[_k].lines[_l];
									
									if(lyr == nd[_i].layer) iAlSet = true;
									if(lyr == nd[_j].layer) jAlSet = true;
								}
								
								if(!iAlSet) {
									int[] cng = Arrays.copyOf(intersections[_k].lines, intersections[_k].lines.length + 1);
									cng[cng.length - 1] = nd[_i].layer;
									intersections[_k].lines = cng;
								}
								
								if(!jAlSet) {
									int[] cng = Arrays.copyOf(intersections[_k].lines, intersections[_k].lines.length + 1);
									cng[cng.length - 1] = nd[_j].layer;
									intersections[_k].lines = cng;
								}
				        	}
				        }
				        
				        if(!alreadyHere) {
				        	LineIntersection[] lot = Arrays.copyOf(intersections, intersections.length + 1);
					        // A new crossing records one layer when both lines share it, otherwise
					        // both layers.
					        lot[lot.length - 1] = new LineIntersection(Math.round((float)intersectX), Math.round((float)intersectY), nd[_i].layer == nd[_j].layer ? new int[] {nd[_i].layer} : new int[] {nd[_i].layer, nd[_j].layer});
					        intersections = lot;
				        }
				    }
				}
			}
		}
	}
	
	//Toggles whether the selected node is attached to a layer
	private void toggleLayerDesel(int layer) {
		// Moves a layer between the attached (anchors) and detached (deselAnchors) lists of
		// nd[ndSel], so ndSel must point at the node first. A layer found in anchors is appended
		// to deselAnchors and removed from anchors by shifting the later entries down; otherwise
		// the reverse happens.
		boolean layerWasSelected = false;
		int layerIndex = 0;
		
		for(int i = 0; i < nd[ndSel].anchors.length; i++) {
			if(nd[ndSel].anchors[i] == layer) {
				layerWasSelected = true;
				layerIndex = i;
				break;
			}
		}
		
		if(!layerWasSelected) {
			for(int i = 0; i < nd[ndSel].deselAnchors.length; i++) {
				if(nd[ndSel].deselAnchors[i] == layer) {
					layerIndex = i;
					break;
				}
			}
			
			int[] gan = Arrays.copyOf(nd[ndSel].anchors, nd[ndSel].anchors.length + 1);
			gan[gan.length - 1] = layer;
			nd[ndSel].anchors = gan;
			
			for(int i = layerIndex; i < nd[ndSel].deselAnchors.length - 1; i++) {
				nd[ndSel].deselAnchors[i] = nd[ndSel].deselAnchors[i + 1];
			}
			
			nd[ndSel].deselAnchors = Arrays.copyOf(nd[ndSel].deselAnchors, nd[ndSel].deselAnchors.length - 1);
		} else {
			
			int[] gdan = Arrays.copyOf(nd[ndSel].deselAnchors, nd[ndSel].deselAnchors.length + 1);
			gdan[gdan.length - 1] = layer;
			nd[ndSel].deselAnchors = gdan;
			
			for(int i = layerIndex; i < nd[ndSel].anchors.length - 1; i++) {
				nd[ndSel].anchors[i] = nd[ndSel].anchors[i + 1];
			}
			
			nd[ndSel].anchors = Arrays.copyOf(nd[ndSel].anchors, nd[ndSel].anchors.length - 1);
		}
		
	}
	
	//Delete a line
	private void deleteLine(int index) {
		// Works for any node type and records a "Remove" entry. The index goes into both prevVal
		// and afterVal, so undo can reinsert the node at the same place. Clearing ndSel drops the
		// selection, whose index would otherwise point at a shifted node.
		NodeData ndr = nd[index];
		
		for(int i = index; i < nd.length - 1; i++) {
			nd[i] = nd[i + 1];
		}
		nd = Arrays.copyOf(nd, nd.length - 1);
		
		ndSel = -1;
		
		addUA(new UndoAction("Remove", ndr, Integer.toString(index), Integer.toString(index)));
	}
	
	//Loads an image icon from a class resource
	private ImageIcon getII(String s) {
		return new ImageIcon(getClass().getResource(s));
	}
	
	//Open the line selection window
	private void openLSwindow() {
		// Dialog for the selected Line. The local nd shadows the field and stays bound to this
		// node, so later clicks that move ndSel do not redirect the dialog's edits. Closing the
		// window clears the selection, so the thick selected stroke disappears.
		NodeData nd = this.nd[ndSel];
		
		JDialog lsWindow = new JDialog(main);
		
		lsWindow.setLayout(new BorderLayout());
		lsWindow.setTitle("Line");
		lsWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				
				ndSel = -1;
				main.board.repaint();
			}
		});
		
		JPanel lsMain = new JPanel(new BorderLayout());
		lsMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel propertyPnl = new JPanel(new BorderLayout());
		
		JPanel timeG = new JPanel(new BorderLayout());
		
		JLabel timeLbl = new JLabel("Distance (mins.):  ");
		
		JTextField timeInput = new JTextField(3);
		timeInput.setText(Integer.toString(nd.time));
		// The time is stored only when Enter is pressed; text that is not an integer is ignored
		// and the old time stays.
		timeInput.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					nd.time = Integer.parseInt(timeInput.getText());
				} catch(Exception ee) {
					
				}
			}
		});
		
		timeG.add(timeLbl, BorderLayout.WEST);
		timeG.add(timeInput, BorderLayout.EAST);
		
		propertyPnl.add(timeG, BorderLayout.NORTH);
		
		JPanel typeG = new JPanel(new BorderLayout());
		typeG.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		JLabel typeLbl = new JLabel("Pattern:  ");
		
		ImageIcon[] patIcons = new ImageIcon[] {
			getII("solid.png"),
			getII("strike.png"),
			getII("dashed.png")
		};
		
		String[] patNames = new String[] {
			"Solid",
			"Single strike",
			"Dashed"
		};
		
		// The combo's items are the integers 0 to 2, drawn with the matching icon and name by the
		// renderer, so the selected index is the pattern value drawData reads: 0 solid, 1 single
		// strike, 2 dashed.
		Integer[] patNums = new Integer[patIcons.length];
		for(int _i = 0; _i < patNums.length; _i++) patNums[_i] = _i;
		
		JComboBox pattern = new JComboBox(patNums);
		CBImageRenderer renderer = new CBImageRenderer(patIcons, patNames);
		renderer.setPreferredSize(new Dimension(150, 25));
		pattern.setRenderer(renderer);
		
		pattern.setSelectedIndex(nd.pattern);
		
		pattern.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent actionEvt) {
				
				// The old pattern is captured before the assignment, so the undo entry holds both
				// values.
				String data = String.valueOf(nd.pattern);
				
				nd.pattern = pattern.getSelectedIndex();
				
				addUA(new UndoAction("ModifyPattern", nd, data, String.valueOf(nd.pattern)));
				
				repaint();
			}
		});
		
		typeG.add(typeLbl, BorderLayout.WEST);
		typeG.add(pattern, BorderLayout.EAST);
		
		propertyPnl.add(typeG, BorderLayout.SOUTH);
		
		lsMain.add(propertyPnl, BorderLayout.NORTH);
		
		JPanel btnPnl = new JPanel();
		btnPnl.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		JButton del = new JButton("Delete");
		del.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				//The dialog's own node, though another may have been clicked since
				deleteLine(Arrays.asList(Board.this.nd).indexOf(nd));
				
				lsWindow.dispose();
				main.board.repaint();
			}
		});
		
		btnPnl.add(del);
		
		lsMain.add(btnPnl, BorderLayout.SOUTH);
		
		lsWindow.add(lsMain);
		
		lsWindow.setLocationRelativeTo(main);
		lsWindow.pack();
		lsWindow.setVisible(true);
		
		// The location is set after pack and setVisible, when lsMain has its real width. max −
		// |difference| / 2 is the segment's midpoint: ends at x 100 and 300 give 200, so the
		// dialog is centred under the midpoint, 10 pixels below the lower end.
		Point bl = this.getLocationOnScreen();
		lsWindow.setLocation(
				(int)((Math.max(nd.coords[0], nd.coords[2]) - Math.abs(nd.coords[2] - nd.coords[0]) / 2) * zoomLevel - lsMain.getWidth() / 2 + bl.x + xOffset),
				(int)(Math.max(nd.coords[1], nd.coords[3]) * zoomLevel + bl.y + 10 + yOffset));
	}
	
	//Listener that moves the node or text position of a node by one step
	private ActionListener mpAL(NodeData nd, JLabel lbl, boolean textPos, boolean changeX, int diff) {
		// Builds a listener that nudges a node's mark offset or label offset by diff on one axis.
		// The Point held by the node is changed in place, so drawData sees the new value on the
		// next repaint; no undo entry is recorded.
		return new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				Point p = nd.nodePosDiff;
				if(textPos)
					p = nd.textPosDiff;
				
				if(changeX)
					p.x += diff;
				else
					p.y += diff;
				
				lbl.setText("(" + p.x + ", " + p.y + ")");
				repaint();
			}
		};
	}
	
	//Sets the text and node position offsets
	private void openMPwindow(JDialog prevWindow, NodeData nd) {
		// Two identical arrow pads, the first for the node offset and the second for the label
		// offset. Up subtracts 1 from y because screen y grows downward.
		JDialog mpDialog = new JDialog(prevWindow);
		mpDialog.setTitle("Node position");
		
		JPanel mpMain = new JPanel(new BorderLayout());
		mpMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel nodeG = new JPanel(new BorderLayout());
		nodeG.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		
		JLabel nodeLbl = new JLabel("Node position", JLabel.CENTER);
		Font f = nodeLbl.getFont();
		nodeLbl.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		
		nodeG.add(nodeLbl, BorderLayout.NORTH);
		
		JPanel charControls = new JPanel(new BorderLayout());
		
		JPanel cr1 = new JPanel(new BorderLayout());
		JButton cc4 = new JButton("\u2191");
		cr1.add(cc4, BorderLayout.CENTER);
		
		JPanel cr2 = new JPanel(new BorderLayout());
		JButton cc5 = new JButton("\u2190");
		JPanel valB = new JPanel();
		valB.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel value = new JLabel("(" + nd.nodePosDiff.x + ", " + nd.nodePosDiff.y + ")");
		valB.add(value);
		JButton cc6 = new JButton("\u2192");
		
		cr2.add(cc5, BorderLayout.WEST);
		cr2.add(valB, BorderLayout.CENTER);
		cr2.add(cc6, BorderLayout.EAST);
		
		JPanel cr3 = new JPanel(new BorderLayout());
		JButton cc7 = new JButton("\u2193");
		cr3.add(cc7, BorderLayout.CENTER);
		
		charControls.add(cr1, BorderLayout.NORTH);
		charControls.add(cr2, BorderLayout.CENTER);
		charControls.add(cr3, BorderLayout.SOUTH);
		
		cc4.addActionListener(mpAL(nd, value, false, false, -1));
		cc5.addActionListener(mpAL(nd, value, false, true, -1));
		cc6.addActionListener(mpAL(nd, value, false, true, 1));
		cc7.addActionListener(mpAL(nd, value, false, false, 1));
		
		nodeG.add(charControls, BorderLayout.SOUTH);
		
		mpMain.add(nodeG, BorderLayout.NORTH);
		
		
		JPanel charG = new JPanel(new BorderLayout());
		
		JLabel charLbl = new JLabel("Text position", JLabel.CENTER);
		f = charLbl.getFont();
		charLbl.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		
		charG.add(charLbl, BorderLayout.NORTH);
		
		// The component variables are reused for the second pad; the first pad's listeners already
		// hold their own label, so reassigning value does not affect them.
		charControls = new JPanel(new BorderLayout());
		
		cr1 = new JPanel(new BorderLayout());
		cc4 = new JButton("\u2191");
		cr1.add(cc4, BorderLayout.CENTER);
		
		cr2 = new JPanel(new BorderLayout());
		cc5 = new JButton("\u2190");
		valB = new JPanel();
		valB.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		value = new JLabel("(" + nd.textPosDiff.x + ", " + nd.textPosDiff.y + ")");
		valB.add(value);
		cc6 = new JButton("\u2192");
		
		cr2.add(cc5, BorderLayout.WEST);
		cr2.add(valB, BorderLayout.CENTER);
		cr2.add(cc6, BorderLayout.EAST);
		
		cr3 = new JPanel(new BorderLayout());
		cc7 = new JButton("\u2193");
		cr3.add(cc7, BorderLayout.CENTER);
		
		charControls.add(cr1, BorderLayout.NORTH);
		charControls.add(cr2, BorderLayout.CENTER);
		charControls.add(cr3, BorderLayout.SOUTH);
		
		cc4.addActionListener(mpAL(nd, value, true, false, -1));
		cc5.addActionListener(mpAL(nd, value, true, true, -1));
		cc6.addActionListener(mpAL(nd, value, true, true, 1));
		cc7.addActionListener(mpAL(nd, value, true, false, 1));
		
		charG.add(charControls, BorderLayout.SOUTH);
		
		mpMain.add(charG, BorderLayout.SOUTH);
		
		mpDialog.add(mpMain);
		
		mpDialog.setLocationRelativeTo(main);
		mpDialog.pack();
		mpDialog.setVisible(true);
		
		Point bl = this.getLocationOnScreen();
		
		// Placed right of the parent dialog's centre line and 10 pixels below the node, after
		// setVisible, so sizes are known.
		mpDialog.setLocation(
				(int)(nd.coords[0] * zoomLevel + xOffset + bl.x + prevWindow.getContentPane().getWidth() / 2),
				(int)(nd.coords[1] * zoomLevel + yOffset + bl.y + 10));
	}
	
	//Opens the node modification window
	private void openMNwindow() {
		// Dialog for a selected station; as in openLSwindow, the local nd stays bound to this
		// node. Each editor records its own undo entry.
		NodeData nd = this.nd[ndSel];
		
		JDialog mnDialog = new JDialog(main);
		
		mnDialog.setLayout(new BorderLayout());
		mnDialog.setTitle("Modify node");
		
		JPanel mnMain = new JPanel(new BorderLayout());
		
		JLabel mnHead = new JLabel("Selected node", JLabel.CENTER);
		
		JPanel mnP1 = new JPanel(new BorderLayout());
		
		JPanel dataPanel = new JPanel(new BorderLayout());
		
		JPanel p1 = new JPanel(new BorderLayout());
		JLabel p1Label = new JLabel("Node name: ");
		JTextField p1Field = new JTextField(12);
		p1Field.setText(nd.name);
		// Every document change records an entry holding the whole old and new text, so typing
		// "ab" into an empty field gives two entries, "" to "a" and "a" to "ab", and undo removes
		// one letter at a time.
		p1Field.getDocument().addDocumentListener(new DocumentListener() {

		  private void upd() {
			  addUA(new UndoAction("ModifyNodeName", nd, nd.name, p1Field.getText()));
			  nd.name = p1Field.getText();
			  repaint();
		  }
		  
		  @Override
		  public void insertUpdate(DocumentEvent e) {
		    upd();
		  }

		  @Override
		  public void removeUpdate(DocumentEvent e) {
			  upd();
		  }

		  @Override
		  public void changedUpdate(DocumentEvent e) {
			  upd();
		  }
		  
		});
		p1.add(p1Label, BorderLayout.WEST);
		p1.add(p1Field, BorderLayout.CENTER);
		
		JPanel p2 = new JPanel(new BorderLayout());
		JLabel p2Label = new JLabel("Name location: ");
		JComboBox p2Dd = new JComboBox(new String[] {"North", "North-east", "East", "South-east", "South", "South-west", "West", "North-west"});
		// The current value is selected before the listener is attached, so opening the dialog
		// records no undo entry; the type box below follows the same order.
		p2Dd.setSelectedItem(nd.nameLoc);
		p2Dd.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String d = (String) p2Dd.getSelectedItem();
				
				addUA(new UndoAction("ModifyNameLoc", nd, nd.nameLoc, d));
				
				nd.nameLoc = d;
				
				repaint();
			}
		});
		p2.add(p2Label, BorderLayout.WEST);
		p2.add(p2Dd, BorderLayout.EAST);
		
		mnP1.add(p1, BorderLayout.NORTH);
		mnP1.add(p2, BorderLayout.SOUTH);
		mnP1.setBorder(BorderFactory.createEmptyBorder(20, 0, 10, 0));
				
		dataPanel.add(mnP1, BorderLayout.NORTH);

		
		JPanel typeP = new JPanel(new BorderLayout());
		JLabel typeLabel = new JLabel("Node type: ");
		JComboBox typeInput = new JComboBox(new String[] {"Blank node", "Interchange", "Small station", "Regular stop"});
		
		// The stored type names differ from the labels shown; only "Interchange" is the same in
		// both.
		String typeData = nd.type;
		if(typeData.equals("INode"))
			typeData = "Blank node";
		else if(typeData.equals("SmallStation"))
			typeData = "Small station";
		else if(typeData.equals("RegStop"))
			typeData = "Regular stop";
		
		typeInput.setSelectedItem(typeData);
		
		typeInput.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String s = "";
				// The four labels map back to stored names; s would stay empty only for an item
				// not in the list.
				switch((String) Objects.requireNonNull(typeInput.getSelectedItem())) {
				case "Blank node":		s = "INode";			break;
				case "Interchange":		s = "Interchange";		break;
				case "Small station":	s = "SmallStation";		break;
				case "Regular stop":	s = "RegStop";			break;
				}
				
				addUA(new UndoAction("ModifyNodeType", nd, nd.type, s));
				
				nd.type = s;
				
				repaint();
			}
		});
		
		typeP.add(typeLabel, BorderLayout.WEST);
		typeP.add(typeInput, BorderLayout.CENTER);
		
		dataPanel.add(typeP);
		
		JPanel anchorP = new JPanel(new BorderLayout());
		anchorP.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		anchorP.add(new JLabel("Attached to lines:", JLabel.CENTER), BorderLayout.WEST);
		
		JPanel layerList = new JPanel();
		layerList.setLayout(new BoxLayout(layerList, BoxLayout.Y_AXIS));
		
		// One list of every layer the node touches: attached layers first with checked boxes, then
		// detached ones unchecked. Each box keeps the layer it was built with, and clicking it
		// moves that layer between the two lists.
		int[] fullListAnchors = new int[nd.anchors.length + nd.deselAnchors.length];
		boolean[] fullListBools = new boolean[nd.anchors.length + nd.deselAnchors.length];

		for(int i = 0; i < nd.anchors.length; i++) {
			fullListAnchors[i] = nd.anchors[i];
			fullListBools[i] = true;
		}
		for(int i = nd.anchors.length; i < nd.anchors.length + nd.deselAnchors.length; i++) {
			fullListAnchors[i] = nd.deselAnchors[i - nd.anchors.length];
			fullListBools[i] = false;
		}
		
		
		for(int i = 0; i < fullListAnchors.length; i++) {
			// The anchors are layer indices into main.layers, so each must be a valid index.
			JCheckBox b = new JCheckBox(main.layers[fullListAnchors[i]].name, fullListBools[i]);
			final int finalI = i;
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					//toggleLayerDesel works on ndSel, which a later click may have moved
					ndSel = Arrays.asList(Board.this.nd).indexOf(nd);
					toggleLayerDesel(fullListAnchors[finalI]);
				}
			});
			
			layerList.add(b);
		}
		
		anchorP.add(layerList, BorderLayout.EAST);
		
		
		JPanel deletePnl = new JPanel(new BorderLayout());
		
		JPanel edgePnl = new JPanel();
		edgePnl.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		
		JButton modifyPos = new JButton("Modify position");
		modifyPos.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				openMPwindow(mnDialog, nd);
			}
			
		});
		
		edgePnl.add(modifyPos);
		
		deletePnl.add(edgePnl, BorderLayout.NORTH);
		
		deletePnl.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		JButton del = new JButton("Delete");
		del.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				//The dialog's own node, though another may have been clicked since
				deleteLine(Arrays.asList(Board.this.nd).indexOf(nd));
				
				mnDialog.dispose();
				main.board.repaint();
			}
		});
		
		deletePnl.add(del, BorderLayout.SOUTH);
		
		anchorP.add(deletePnl, BorderLayout.SOUTH);
		
		
		mnMain.add(mnHead, BorderLayout.NORTH);
		mnMain.add(dataPanel, BorderLayout.CENTER);
		mnMain.add(anchorP, BorderLayout.SOUTH);
		
		mnMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		mnDialog.add(mnMain);
		
		mnDialog.setLocationRelativeTo(main);
		mnDialog.pack();
		mnDialog.setVisible(true);
		
		Point bl = this.getLocationOnScreen();
		
		// Centred horizontally on the node and 10 pixels below it, after the dialog has been laid
		// out.
		mnDialog.setLocation((int)(nd.coords[0] * zoomLevel + xOffset + bl.x - mnMain.getWidth() / 2), (int)(nd.coords[1] * zoomLevel + yOffset + bl.y + 10));
	}
	
	//Returns the index of a station at the map-based x and y
	private int findStationAtLoc(int x, int y, int layer) {
		// Matches only the exact first point of a non-Line node that is attached to the layer, or
		// to any layer when layer is −1. A node with no anchors is never found, and the first
		// match in array order wins.
		for(int i = 0; i < nd.length; i++) {
			if(nd[i].type.equals("Line")) continue;
			
			for(int j = 0; j < nd[i].anchors.length; j++) {
				if(!(nd[i].coords[0] == x && nd[i].coords[1] == y && (nd[i].anchors[j] == layer || layer == -1))) continue;
				
				return i;
			}
		}
		
		return -1;
	}
	
	//Returns the names of the given layer indices
	private String[] anchorsToStrings(int[] anchors) {
		String[] arr = new String[anchors.length];
		
		for(int i = 0; i < anchors.length; i++) {
			arr[i] = main.layers[anchors[i]].name;
		}
		
		return arr;
	}
	
	//Distance to the end node, used for A*
	private double distToEnd(int x, int y) {
		// Straight-line distance in map units from a point to the target node, used as the A*
		// estimate h and added to g, which sums travel times.
		double endX = nd[pathTo].coords[0];
		double endY = nd[pathTo].coords[1];
		
		return Math.sqrt((endX - x) * (endX - x) + (endY - y) * (endY - y));
	}

	//Used in the following function to check if an element is in a PathSuccessor array
	private boolean intInArray(PathSuccessor[] arr, int val) {
		for(int i = 0; i < arr.length; i++) {
			if(arr[i].ndIndex == val)
				return true;
		}
		
		return false;
	}
	
	//Generates all successors of node [index], including the distance to get to said node
	private PathSuccessor[] generateSuccessors(int index) {
		// Collects the stations next to node index on every line it is attached to. Neighbours
		// come from its first position on each line: the one before and the one after, wrapping
		// around on a circular line. A neighbour already listed from another line is not added
		// again, so the first line found wins. lines must have been filled by parseAllLayers, and
		// each anchor must index into it.
		System.out.println("SUC - " + nd[index].name);
		int[] anc = nd[index].anchors;
		PathSuccessor[] successors = new PathSuccessor[0];
		
		for(int i = 0; i < anc.length; i++) {
			// A line is circular when its first and last stations are the same node, so the last
			// entry repeats the first; a line of one station is not.
			boolean circular = lines[anc[i]].stations.length > 1 && (lines[anc[i]].stations[lines[anc[i]].stations.length - 1].ndIndex == lines[anc[i]].stations[0].ndIndex);
			int in = 0;
			// in is the first position of the node on this line, or 0 when the node is absent.
			for(int k = 0; k < lines[anc[i]].stations.length; k++) if(lines[anc[i]].stations[k].ndIndex == index) { in = k; break; }
			
			if(in > 0) {
				int pid = lines[anc[i]].stations[in - 1].ndIndex;
				if(!intInArray(successors, pid)) {
					PathSuccessor[] succ = Arrays.copyOf(successors, successors.length + 1);
					// A station's ttns is the time to the next station, so stepping backward costs
					// the previous station's ttns: on a line A (3), B (4), C, going from B to A
					// costs 3.
					succ[succ.length - 1] = new PathSuccessor(pid, anc[i], lines[anc[i]].stations[in - 1].ttns);
					System.out.println(" + " + lines[anc[i]].stations[in - 1].name);
					successors = succ;
				}
			} else if(circular) {
				// On a circular line A, B, C, A the entry before A at position 0 is C at length −
				// 2 = 2, since the last entry repeats A.
				int pid = lines[anc[i]].stations[lines[anc[i]].stations.length - 2].ndIndex;
				if(!intInArray(successors, pid)) {
					PathSuccessor[] succ = Arrays.copyOf(successors, successors.length + 1);
					succ[succ.length - 1] = new PathSuccessor(pid, anc[i], lines[anc[i]].stations[lines[anc[i]].stations.length - 2].ttns);
					System.out.println(" + " + lines[anc[i]].stations[lines[anc[i]].stations.length - 2].name);
					successors = succ;
				}
			}
			
			if(in < lines[anc[i]].stations.length - 1) {
				int pid = lines[anc[i]].stations[in + 1].ndIndex;
				if(!intInArray(successors, pid)) {
					PathSuccessor[] succ = Arrays.copyOf(successors, successors.length + 1);
					// Stepping forward costs this station's own ttns, so B to C in the example
					// costs 4.
					succ[succ.length - 1] = new PathSuccessor(pid, anc[i], lines[anc[i]].stations[in].ttns);
					System.out.println(" + " + lines[anc[i]].stations[in + 1].name);
					successors = succ;
				}
			} else if(circular) {
				int pid = lines[anc[i]].stations[0].ndIndex;
				if(!intInArray(successors, pid)) {
					PathSuccessor[] succ = Arrays.copyOf(successors, successors.length + 1);
					succ[succ.length - 1] = new PathSuccessor(pid, anc[i], lines[anc[i]].stations[in].ttns);
					System.out.println(" + " + lines[anc[i]].stations[0].name);
					successors = succ;
				}
			}
		}
		
		return successors;
	}
	
	//Converts a pathfinding node array to a route segment array
	private JTPRouteSeg[] pfnToRouteSegs(PathfindingNode[] nd2) {
		// Turns consecutive route nodes into segments, each tagged with the layer used to reach
		// the second node. The time is the ttns at the lower of the two positions on that line, so
		// both directions cost the same: B to A and A to B both cost A's 3. The station scan keeps
		// the last match of each node.
		JTPRouteSeg[] segs = new JTPRouteSeg[0];
		
		for(int i = 0; i < nd2.length - 1; i++) {
			System.out.println(i);
			JTPRouteSeg segment = new JTPRouteSeg(nd2[i].ndIndex, nd2[i + 1].ndIndex, nd2[i + 1].layerFromPrev);
			
			int stationFrom = -1, stationTo = -1;
			JTPStation[] spts = lines[nd2[i + 1].layerFromPrev].stations;
			for(int _k = 0; _k < spts.length; _k++) {
				if(spts[_k].ndIndex == nd2[i].ndIndex) stationFrom = _k;
				if(spts[_k].ndIndex == nd2[1 + i].ndIndex) stationTo = _k;
			}
			
			boolean fwd = true;
			int ttns = 0;
			
			if(stationTo > stationFrom) ttns = spts[stationFrom].ttns;
			else ttns = spts[stationTo].ttns;
			// On a circular line the scan finds the first station at the end, where it repeats;
			// its hop to the second station is timed from position 0.
			if(spts[0].ndIndex == spts[spts.length - 1].ndIndex && Math.abs(stationTo - stationFrom) == spts.length - 2) ttns = spts[0].ttns;
			
			segment.time = ttns;
			
			JTPRouteSeg[] segs2 = Arrays.copyOf(segs, segs.length + 1);
			segs2[segs2.length - 1] = segment;
			
			segs = segs2;
		}
		
		return segs;
	}

	//A*
	public void pathFind() {
		// Layers are reparsed on every search, so edits made since the last run are seen. The
		// search keeps open and closed as arrays, takes the lowest f from open each round, and
		// stops as soon as the target appears among a node's successors. pathFrom and pathTo must
		// both be valid node indices.
		parseAllLayers();
		
		System.out.println(Arrays.toString(lines));
		
		JTPRouteSeg[] routeSegs = new JTPRouteSeg[0];
		
		PathfindingNode[] open = new PathfindingNode[] {
			new PathfindingNode(0, pathFrom, 0, 0, (int)distToEnd(nd[pathFrom].coords[0], nd[pathFrom].coords[1]))
		};
		
		PathfindingNode[] closed = new PathfindingNode[0];
		
		boolean finished = false;
		
		while(true) {
			if(open.length == 0) {
				break;
			}
			
			// Ties keep the earliest entry, because only a strictly lower f replaces the pick.
			int lowestF = Integer.MAX_VALUE, loFIndex = 0;
			PathfindingNode q = null;
			
			for(int i = 0; i < open.length; i++)
				if(open[i].f < lowestF) {
					q = open[i];
					lowestF = open[i].f;
					loFIndex = i;
				}
			
			for(int i = loFIndex; i < open.length - 1; i++) {
				open[i] = open[i + 1];
			}
			open = Arrays.copyOf(open, open.length - 1);
			
			PathSuccessor[] successors = generateSuccessors(q.ndIndex);
			
			for(PathSuccessor suc : successors) {
				int index = suc.ndIndex; 
				// Reaching the target as a successor ends the search at once. q and a goal entry,
				// reached from q, are appended to closed.
				if(index == pathTo) {
					PathfindingNode[] clp = Arrays.copyOf(closed, closed.length + 2);
					clp[clp.length - 2] = q;
					// The goal entry carries the layer of the line that reached it and zero costs;
					// only its parent link is used afterwards.
					clp[clp.length - 1] = new PathfindingNode(suc.layer, pathTo, 0, 0, 0);
					clp[clp.length - 1].parent = q;
					closed = clp;
					
					finished = true;
					open = new PathfindingNode[0];
					break;
				} else {
					int g = q.g + suc.time;
					int h = (int)distToEnd(nd[index].coords[0], nd[index].coords[1]);
					int f = g + h;
					PathfindingNode s = new PathfindingNode(suc.layer, index, f, g, h);
					s.parent = q;
					
					// A successor is dropped when open or closed already holds the same node with
					// a strictly lower f; with an equal f it is still added.
					boolean skip = false;
					for(int i = 0; i < open.length; i++) {
						if(!(open[i].ndIndex == index && open[i].f < f)) continue;
						
						skip = true;
						break;
					}
					
					if(skip) continue;
					
					for(int i = 0; i < closed.length; i++) {
						if(!(closed[i].ndIndex == index && closed[i].f < f)) continue;
						
						skip = true;
						break;
					}
					
					if(skip) continue;
					
					PathfindingNode[] opg = Arrays.copyOf(open, open.length + 1);
					opg[opg.length - 1] = s;
					open = opg;
				}
			}
			if(finished) break;
			
			
			PathfindingNode[] clsd = Arrays.copyOf(closed, closed.length + 1);
			clsd[clsd.length - 1] = q;
			closed = clsd;
		}
		
		// The route is read back from the goal through each node's parent; without a route only
		// the start is passed on.
		PathfindingNode[] route = new PathfindingNode[0];
		// When the target was found, the last closed entry is the goal; otherwise closed[0] is the
		// start node, closed in the first round. The loop follows parent links until a null
		// parent.
		for(PathfindingNode n = finished ? closed[closed.length - 1] : closed[0]; n != null; n = n.parent) {
			route = Arrays.copyOf(route, route.length + 1);
			route[route.length - 1] = n;
		}
		// Arrays.asList is backed by the array, so reversing the list reverses route in place and
		// puts the start first.
		Collections.reverse(Arrays.asList(route));
		
		JTPRouteSeg[] arr = pfnToRouteSegs(route);
		// The route runs from the first to the last route entry.
		path = new JTPRoute(route[0].ndIndex, route[route.length - 1].ndIndex, arr);
		main.pfw.displayPath();
	}
	
	//Converts all the map's layers to JTPLines
	private void parseAllLayers() {
		// Line i is built from layer i, so a layer index also indexes lines, which
		// generateSuccessors and pfnToRouteSegs rely on.
		lines = new JTPLine[0];
		for(int i = 0; i < main.layers.length; i++) {
			JTPLine line = parseLayerAsLine(i);
			
			JTPLine[] lns = Arrays.copyOf(lines, lines.length + 1);
			lns[lns.length - 1] = line;
			lines = lns;
		}
	}
	
	//Finds the termini of a set of line indices
	private Terminus[] findTermini(int[] lines, int layer) {
		// Decides which ends of a layer's segments are free. checkForLinesAtPoint only returns
		// segments of the same layer, so the first hit ends each loop, and an end counts as a
		// terminus exactly when no other segment of the layer ends at that point. For (0,0)-(10,0)
		// and (10,0)-(20,0), the first is a terminus at its first end and the second at its second
		// end.
		Terminus[] termini = new Terminus[0];
		
		for(int i : lines) {
			boolean zeroEnd = true, twoEnd = true;
			
			int[] exclude = new int[] {i};
			
			while(true) {
				int ln = checkForLinesAtPoint(nd[i].coords[0], nd[i].coords[1], layer, exclude);
				if(ln == -1) break;
				
				if(nd[ln].layer == layer) {
					zeroEnd = false;
					break;
				}
				
				int[] exc2 = Arrays.copyOf(exclude, exclude.length + 1);
				exc2[exc2.length - 1] = ln;
				exclude = exc2;
			}
			
			exclude = new int[] {i};
			while(true) {
				int ln = checkForLinesAtPoint(nd[i].coords[2], nd[i].coords[3], layer, exclude);
				if(ln == -1) break;
				
				if(nd[ln].layer == layer) {
					twoEnd = false;
					break;
				}
				
				int[] exc2 = Arrays.copyOf(exclude, exclude.length + 1);
				exc2[exc2.length - 1] = ln;
				exclude = exc2;
			}
			if(zeroEnd || twoEnd) {
				Terminus[] trm2 = Arrays.copyOf(termini, termini.length + 1);
				trm2[trm2.length - 1] = new Terminus(i, zeroEnd, twoEnd);
				termini = trm2;
			}
		}
		
		// A closed ring has no free end, so the first segment's first end is used as the starting
		// point.
		if(termini.length == 0) {
			termini = new Terminus[] {new Terminus(lines[0], true, false)};
		}
		
		return termini;
	}
	
	//Returns the JTPLine at the layer
	private JTPLine parseLayerAsLine(int layer) {
		// Turns one layer's segments into an ordered station list. It picks a terminus as the
		// start, walks from segment to segment through shared end points, records each station
		// met, and stores in each station's ttns the summed time of the segments up to the next
		// station.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int[] layerLines = new int[0];
		
		for(int i = 0; i < nd.length; i++) {
			if(!(nd[i].type.equals("Line") && nd[i].layer == layer)) continue;
			
			int[] ll2 = Arrays.copyOf(layerLines, layerLines.length + 1);
			ll2[ll2.length - 1] = i;
			layerLines = ll2;
		}
		
		// A layer with no segments yet is a line without stations.
		if(layerLines.length == 0) return new JTPLine(main.layers[layer].name, main.layers[layer].colour, new JTPStation[0]);
		
		Terminus[] trms = findTermini(layerLines, layer);
		
		for(Terminus t : trms) {
			int x = 0, y = 0;
			if(t.zeroIsTerminus) {
				x = nd[t.line].coords[0];
				y = nd[t.line].coords[1];
			} else if(t.twoIsTerminus) {
				x = nd[t.line].coords[2];
				y = nd[t.line].coords[3];
			}
			
			// A terminus replaces the current pick when either of its coordinates is lower.
			// Termini (0,50) and then (20,10) end with (20,10), since 10 < 50 even though 20 > 0.
			if(x < minX || y < minY) {
				minX = x;
				minY = y;
			}
		}
		
		JTPStation[] stations = new JTPStation[0];
		
		int x = minX;
		int y = minY;
		// The first segment of the layer whose hit area contains the start point; the walk begins
		// on it.
		int line = findClickLine(x, y, layer)[0];
		
		boolean flag = true;
		int lastIndex = -1;
		int timeSince = 0;
		// The segments taken since the first station, each as its index from its first end or as
		// -index - 1 from its second.
		int[] walked = new int[0];
		
		while(flag) {
			int index = findStationAtLoc(x, y, layer);
			
			//No station exactly here; look at the neighbouring points
			if(index == -1) {
				// A station up to one unit off on each axis is accepted, checked from (−1,−1)
				// through (1,1).
				boolean foundStation = false;
				for(int al = -1; al < 2; al++) {
					for(int al2 = -1; al2 < 2; al2++) {
						int lcIndex = findStationAtLoc(x + al, y + al2, layer);
						if(lcIndex == -1) continue;
						
						foundStation = true;
						index = lcIndex;
						break;
					}
					if(foundStation) break;
				}
			}
			if(index != -1) {
				if(lastIndex == -1) {
					lastIndex = index;
					walked = new int[0];
				} else {
					//Back at the first station: the line is circular
					if(index == lastIndex) {
						// The first station has just been found again and is appended once more
						// below, so a circular line's list ends with its first station;
						// generateSuccessors and pfnToRouteSegs use that repeat to detect a
						// circle.
						flag = false;
					}
				}
				
				JTPStation[] stList = Arrays.copyOf(stations, stations.length + 1);
				stList[stList.length - 1] = new JTPStation(nd[index].name, anchorsToStrings(nd[index].anchors), index);
				
				// The previous station's ttns is the time gathered since it: A, then segments of 2
				// and 3 minutes, then B gives A a ttns of 5.
				if(stList.length > 1)
					stList[stList.length - 2].ttns = timeSince;
				timeSince = 0;
				
				stations = stList;
			}
			
			// A segment taken again the same way means a loop that never leads back to the first
			// station, such as a closed line without stations, so the walk ends.
			int step = nd[line].coords[0] == x && nd[line].coords[1] == y ? line : -line - 1;
			// The − 1 keeps segment 0 taken from its second end (−1) apart from segment 0 taken
			// from its first end (0).
			if(isInArray(step, walked)) break;
			walked = Arrays.copyOf(walked, walked.length + 1);
			walked[walked.length - 1] = step;
			
			//Increase time
			timeSince += nd[line].time;
			
			//Increase x and y
			x = nd[line].coords[0] == x ? nd[line].coords[2] : nd[line].coords[0];
			// Moves to the segment's other end, each coordinate chosen separately; on a vertical
			// segment both ends share x, so x stays the same.
			y = nd[line].coords[1] == y ? nd[line].coords[3] : nd[line].coords[1];
			
			//Alt line; original line index is excluded
			int line2 = checkForLinesAtPoint(x, y, layer, new int[] {line});
			if(line2 == -1) {
				//End of the line
				flag = false;
				
				// The walk ends at a free end; a station there closes the list, and the gap before
				// it is filled into the previous station's ttns.
				int index2 = findStationAtLoc(x, y, layer);
				
				if(index2 != -1) {
					JTPStation[] tg = Arrays.copyOf(stations, stations.length + 1);
					tg[tg.length - 1] = new JTPStation(nd[index2].name, anchorsToStrings(nd[index2].anchors), index2);
					
					if(tg.length > 1)
						tg[tg.length - 2].ttns = timeSince;
					
					stations = tg;
				}
				
				// flag is now false, so continue leaves the loop without taking line2.
				continue;
			}
			
			line = line2;
		}
		
		return new JTPLine(main.layers[layer].name, main.layers[layer].colour, stations);
	}

	//Adds an action to the undo list
	private void addUA(UndoAction undo) {
		UndoAction[] uag = Arrays.copyOf(uas, uas.length + 1);
		uag[uag.length - 1] = undo;
		uas = uag;
	}
	
	//Layer renaming window
	private void renameLayer() {
		// Enter stores the new name for the selected layer and closes the window; closing it any
		// other way changes nothing.
		JFrame rename = new JFrame("Rename layer");
		rename.setIconImage(main.windowIcon.getImage());
		
		JPanel mainP = new JPanel(new BorderLayout());
		mainP.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JLabel lbl = new JLabel("Rename layer", JLabel.CENTER);
		lbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		
		JTextField input = new JTextField(12);
		input.setText(main.layers[selLayer].name);
		input.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				main.layers[selLayer].name = input.getText();
				main.lw.updateNames(main.layers);
				rename.dispose();
			}
		});
		
		mainP.add(lbl, BorderLayout.NORTH);
		mainP.add(input, BorderLayout.CENTER);
		
		rename.add(mainP);
		rename.pack();
		rename.setLocationRelativeTo(main);
		rename.setVisible(true);
	}
	
	//Divides a line into two
	private void splitLine(int index, int x, int y) {
		
		// No split is made when the point is within one unit of either end, which would leave a
		// piece of almost no length. Splitting (0,0)-(100,0) at (40,0) shortens the original to
		// (0,0)-(40,0) and appends (40,0)-(100,0) on the same layer at the end of nd; only the
		// layer, type and points are passed to the new piece.
		boolean onNode = (x >= nd[index].coords[0] - 1 && x <= nd[index].coords[0] + 1 && y <= nd[index].coords[1] + 1 && y >= nd[index].coords[1] - 1);
		if(onNode || (x <= nd[index].coords[2] + 1 && x >= nd[index].coords[2] - 1 && y <= nd[index].coords[3] + 1 && y >= nd[index].coords[3] - 1)) return;
		
		//Creates a new line
		NodeData line2 = new NodeData(nd[index].layer, "Line", new int[] {x, y, nd[index].coords[2], nd[index].coords[3]});
		
		//Adds the line to the board
		NodeData[] data = Arrays.copyOf(nd, nd.length + 1);
		data[data.length - 1] = line2;
		nd = data;
		
		//Redefine the old line
		nd[index].coords[2] = x;
		nd[index].coords[3] = y;
	}
	
	/**
	 * Maps segment indices to the layers they belong to, position by position.
	 */
	private int[] convLinesToLayers(int[] lines) {
		int[] anchors = new int[lines.length];
		
		for(int i = 0; i < lines.length; i++) {
			anchors[i] = nd[lines[i]].layer;
		}
		
		return anchors;
	}
	
	private boolean isInArray(int i, int[] arr) {
		for(int j : arr) if(j == i) return true;
		return false;
	}
	
	//After a new line is created, more intersections might be found, for which the stations must be altered.
	private void checkForNewIntersections() {
		// After a segment is added, every non-line node sitting exactly on a crossing has its
		// layer lists rebuilt from the layers crossing there. A layer the user had detached stays
		// detached, all others become attached, and layers that no longer cross at the point are
		// dropped. The inner nd is the loop's node and shadows the field.
		findIntersections();
		for(LineIntersection li : intersections)
			for(NodeData nd : nd) {
				if(nd.type.equals("Line") || !(nd.coords[0] == li.x && nd.coords[1] == li.y)) continue;
				
				int[] anchors = new int[0];
				int[] deselAnchors = new int[0];
				
				for(int i = 0; i < li.lines.length; i++) {
					int lyrID = li.lines[i];
					if(isInArray(lyrID, nd.deselAnchors)) {
						int[] diff = Arrays.copyOf(deselAnchors, deselAnchors.length + 1);
						diff[diff.length - 1] = lyrID;
						deselAnchors = diff;
					} else {
						int[] nat = Arrays.copyOf(anchors, anchors.length + 1);
						nat[nat.length - 1] = lyrID;
						anchors = nat;
					}
				}
				
				nd.anchors = anchors;
				nd.deselAnchors = deselAnchors;
			}
	}
	
	//Mouse Release
	public void mr(MouseEvent e) {
		// Handles a release for the current tool. Clearing drawingLine and dragB first hides the
		// drag preview and stops md from acting on later moves.
		drawingLine = false;
		dragB = 0;
		
		int x = e.getX();
		int y = e.getY();
		
		NodeData add = null;
		boolean cc = false;
		
		switch(tool) {
		//Rail tool
		case 1:
			// Screen to map is (pixel − offset) / zoom, so x 250 with xOffset 50 at zoom 2 gives
			// 100.
			int xp = (int)((x - xOffset) / zoomLevel), yp = (int)((y - yOffset) / zoomLevel);
			
			int[] lines = findClickLine(xp, yp, selLayer);
			
			findIntersections();
			
			boolean ints = false;
			for(LineIntersection li : intersections) {
				// A crossing within one unit on each axis pulls the click onto its exact point.
				if((li.x + 1) < xp || (li.x - 1) > xp || (li.y + 1) < yp || (li.y - 1) > yp) continue;
				ints = true;
				xp = li.x;
				yp = li.y;
				break;
			}
			
			boolean splitNeeded = false;
			
			// On a crossing the node is placed there, and a split is needed only if the click also
			// hit a segment of the selected layer.
			if(ints) {
				add = new NodeData(selLayer, toolType, new int[] {xp, yp});
				splitNeeded = lines[0] != -1;
			} else if(lines[0] != -1) {
				NodeData l = nd[lines[0]];
				
				// On a vertical (10) or horizontal (11) segment the click is moved onto the
				// segment by copying one coordinate from it.
				if(lines[1] >= 10) {
					if(lines[1] == 10) xp = l.coords[0];
					else yp = l.coords[1];
					
					add = new NodeData(selLayer, toolType, new int[] {xp, yp});
				} else {
					// On a diagonal, y is recomputed from the slope at the clicked x. For
					// (0,0)-(100,100), kind 1, slope 1 and x 30 give off 30 and y 30. For
					// (0,100)-(100,0), kind 0, slope −1 gives off −30, which is negated to 30, and
					// y = 100 − 30 = 70.
					double ang = ((double)l.coords[3] - l.coords[1]) / ((double)l.coords[2] - l.coords[0]);
					
					int off = (int)(Math.abs(xp - l.coords[0]) * ang);
					
					if(lines[1] == 0 || lines[1] == 2) off = 0 - off;
					
					if(l.coords[3] < l.coords[1]) yp = l.coords[1] - off;
					else yp = l.coords[1] + off;
					
					add = new NodeData(selLayer, toolType, new int[] {xp, yp});
				}
				
				splitNeeded = true;
			} else {
				// Off every segment, a node is only placed when the map is empty, so the first
				// node can go anywhere and later ones must sit on a track.
				if(nd.length == 0) {
					add = new NodeData(selLayer, toolType, new int[] {xp, yp});
				}
			}
			
			if(add != null) {
				// The node attaches to the clicked segment's layer, or to the selected layer when
				// none was hit; on a known crossing it takes all the layers listed there, sharing
				// that array.
				int[] anchors = lines[0] != -1 ? new int[] {nd[lines[0]].layer} : new int[] {selLayer};
				
				findIntersections();
				for(int i = 0; i < intersections.length; i++) {
					if(intersections[i].x == xp && intersections[i].y == yp) {
						anchors = intersections[i].lines;
						break;
					}
				}
			
				add.anchors = anchors;
				
			}
			
			// Each attached layer's segment at the point is cut there, so the node sits on segment
			// ends; parseLayerAsLine only looks for stations at segment ends while walking.
			if(splitNeeded)
				for(int i = 0; i < add.anchors.length; i++) {
					splitLine(findClickLine(xp, yp, add.anchors[i])[0], xp, yp);
				}
			
			break;
			
		//Multi-function tool
		case 3:
			// Picks the first station-type node within 5 screen pixels of the click. It is
			// selected only when attached to the selected layer; the search stops at the first
			// nearby node either way.
			ndSel = -1;
			for(int i = 0; i < nd.length; i++) {
				if(!("INodeInterchangeSmallStationRegStop".contains(nd[i].type))) continue;
				
				if((nd[i].coords[0] * zoomLevel + xOffset) < (x + 5) && (nd[i].coords[0] * zoomLevel + xOffset) > (x - 5) &&
						(nd[i].coords[1] * zoomLevel + yOffset) < (y + 5) && (nd[i].coords[1] * zoomLevel + yOffset) > (y - 5))
				{
					boolean foundLN = false;
					for(int j = 0; j < nd[i].anchors.length; j++) {
						if(nd[i].anchors[j] != selLayer) continue;
						foundLN = true;
						break;
					}
					
					if(foundLN) ndSel = i;
					break;
				}
			}
			if(ndSel > -1 && !nd[ndSel].type.equals("Line")) openMNwindow();
			break;
			
		//Line tool
		case 4:
			//Only a button 1 release ends a line drag
			if(e.getButton() != MouseEvent.BUTTON1) break;
			
			// A drag that ends where it began adds nothing. The end point has already been snapped
			// by md, and both points are converted to map coordinates.
			if(!(dragStart[0] == dragEnd[0] && dragStart[1] == dragEnd[1])) {
				add = new NodeData(selLayer, "Line", new int[] {(int)((dragStart[0] - xOffset) / zoomLevel), (int)((dragStart[1] - yOffset) / zoomLevel), (int)((dragEnd[0] - xOffset) / zoomLevel), (int)((dragEnd[1] - yOffset) / zoomLevel)});
			}
			
			// Nulling both points makes drawDragLine skip drawing until the next press.
			dragStart = null;
			dragEnd = null;
			
			// cc runs checkForNewIntersections after the new segment has been appended below, so
			// stations on new crossings pick up its layer.
			cc = true;
			break;
			
		//Info tool
		case 5:
			// The info tool selects the segment under the click on the selected layer and opens
			// its dialog.
			ndSel = findClickLine((int)((x - xOffset) / zoomLevel), (int)((y - yOffset) / zoomLevel), selLayer)[0];
			if(ndSel != -1) openLSwindow();
			break;
			
		//Pathfinder
		case 6:
			// The first click sets the start and each later one sets the target, on any layer; a
			// click that misses every station stores −1. The search runs once both are set, and
			// again on each later target click.
			if(pathFrom == -1) {
				pathFrom = findStationAtLoc((int)((x - xOffset) / zoomLevel), (int)((y - yOffset) / zoomLevel), -1);
			} else {
				pathTo = findStationAtLoc((int)((x - xOffset) / zoomLevel), (int)((y - yOffset) / zoomLevel), -1);
			}
			if(main.pfw != null) main.pfw.changeText();
			
			if(pathFrom != -1 && pathTo != -1) pathFind();
			
			repaint();
			break;
		}
		
		// Nodes from the rail and line tools are appended and recorded as "Create" for undo.
		if(add != null) {
			NodeData[] nds = Arrays.copyOf(nd, nd.length + 1);
			nds[nds.length - 1] = add;
			nd = nds;
			
			addUA(new UndoAction("Create", add));
		}
		
		if(cc) checkForNewIntersections();
	}
	
	//Mouse wheel move (zooming)
	public void mwm(MouseWheelEvent e) {
		// Positive rotation zooms out by 2 × rotation and negative zooms in by the same, so
		// rotation 2 divides by 4. Rotation 0, a high-resolution wheel's part step, changes
		// nothing. Offsets are scaled only when zooming out.
		if(e.getWheelRotation() > 0) {
			zoomLevel /= 2 * e.getWheelRotation();
			
			xOffset /= 2 * e.getWheelRotation();
			yOffset /= 2 * e.getWheelRotation();
		} else if(e.getWheelRotation() < 0) {
			zoomLevel *= 2 * Math.abs(e.getWheelRotation());
		}
		
		repaint();
	}
	
	//Mouse press
	public void mp(MouseEvent e) {
		// Only button 1 starts a pan or a line. For panning, dragStart holds the press point and
		// the offsets at that moment, so md can add the mouse movement to the starting offsets.
		int x = e.getX();
		int y = e.getY();
		
		dragB = e.getButton();
		
		if(dragB != MouseEvent.BUTTON1) return;
		
		switch(tool) {
		case 0:
				dragStart = new int[] {x, y, xOffset, yOffset};
				dragEnd = dragStart;
				break;
				
		case 4:
			dragStart = new int[] {x, y};
			dragEnd = new int[] {x, y};
			
			drawingLine = true;
			
			break;
			
		}
	}
	
	//Mouse drag
	public void md(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		//Only button 1 pans or draws, as in mp
		if(dragB != MouseEvent.BUTTON1) return;
		
		switch(tool) {
		case 0:
			// A press at (100,100) with offsets (0,0) and a drag to (130,90) set the offsets to
			// (30,−10).
			int xOff = x - dragStart[0];
			int yOff = y - dragStart[1];
			
			xOffset = dragStart[2] + xOff;
			yOffset = dragStart[3] + yOff;
			break;
		case 4:
			
			// Without Ctrl the end snaps: within 10 pixels of the start's row the line goes
			// horizontal, within 10 of its column vertical, and otherwise at 45 degrees keeping x.
			// Start (100,100) and mouse (150,60) give the end (150,50).
			if(!ctrlDown) {
			
				int fx = x, fy = y;
				
				//Snaps the line to horizontal, vertical or 45 degrees
				if(y < dragStart[1] - 10) {
					if(x < dragStart[0] - 10) {
						int xd = dragStart[0] - x;
						fy = dragStart[1] - xd;
					} else if (x > dragStart[0] + 10) {
						int xd = x - dragStart[0];
						fy = dragStart[1] - xd;
					} else fx = dragStart[0];
				} else if(y > dragStart[1] + 10) {
					if(x < dragStart[0] - 10) {
						int xd = dragStart[0] - x;
						fy = dragStart[1] + xd;
					} else if (x > dragStart[0] + 10) {
						int xd = x - dragStart[0];
						fy = dragStart[1] + xd;
					} else fx = dragStart[0];
				} else {
					fy = dragStart[1];
				}
				
				dragEnd = new int[] {fx, fy};
				
				// mm then handles cursor snapping during the drag as well.
				mm(e);
			} else {
				
				dragEnd = new int[] {x, y};
			}
			break;
		}
	}

	//Mouse move
	public void mm(MouseEvent e) {
		// A Robot move produces its own move event; the flag skips exactly that one, so snapping
		// does not react to itself.
		if(robotMM) {
			robotMM = false;
			return;
		}
		
		// Guidelines on show are cleared on every move, and a repaint removes them; matching ones
		// are added back below.
		boolean glsShown = glsToDraw.length > 0;
		glsToDraw = new Guideline[0];
		if(glsShown) repaint();
		
		int x = e.getX();
		int y = e.getY();
		
		switch(tool) {
		case 0: setCursor(new Cursor(Cursor.MOVE_CURSOR));
			break;
			
		case 1: case 2: case 3: case 4: case 5: case 6: 
			setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
			break;
			
		default:
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			break;
		}
		
		//Determine nodeHover
		int ndo = ndHover;
		ndHover = -1;
		// Hover highlighting is only for the info tool; a repaint runs when something is hovered
		// or when a hover has just ended.
		if(tool == 5) {
			int[] xy = findClickLine((int)((x - xOffset) / zoomLevel), (int)((y - yOffset) / zoomLevel), selLayer);
			if(xy[0] != -1) {
				ndHover = xy[0];
				repaint();
			}
		}
		if(ndHover != ndo)
			if(ndHover == -1)
				repaint();

		//Point snapping
		int precision = 10;
		// Shift turns snapping off. precision is in screen pixels: the cursor jumps to a node
		// point, line end, crossing or guideline point within 10 pixels.
		if(!shiftDown) {
			int mmX = -1;
			int mmY = -1;
			Point bl = this.getLocationOnScreen();
			// Snapping is for tools 1 to 4 and 6, not for panning or the info tool.
			if(tool > 0 && tool < 5 || tool == 6) {
				for(NodeData tmp : nd) {
					// The first node point, or the far end of a line, in range wins.
					if(tmp.coords[0] * zoomLevel + precision + xOffset > x && tmp.coords[0] * zoomLevel + xOffset - precision < x && tmp.coords[1] * zoomLevel + yOffset + precision > y && tmp.coords[1] * zoomLevel + yOffset - precision < y) {
						mmX = (int)(tmp.coords[0] * zoomLevel) + bl.x + xOffset;
						mmY = (int)(tmp.coords[1] * zoomLevel) + bl.y + yOffset;
						break;
					}
					
					if(tmp.coords.length > 2 && tmp.coords[2] * zoomLevel + xOffset + precision > x && tmp.coords[2] * zoomLevel + xOffset - precision < x && tmp.coords[3] * zoomLevel + yOffset + precision > y && tmp.coords[3] * zoomLevel + yOffset - precision < y) {
						mmX = (int)(tmp.coords[2] * zoomLevel) + bl.x + xOffset;
						mmY = (int)(tmp.coords[3] * zoomLevel) + bl.y + yOffset;
						break;
					}
				}
				
				if(mmX == -1) {
					// Crossings are checked only when no node point matched; without a break, the
					// last crossing in range wins.
					findIntersections();
					for(LineIntersection li : intersections) {
						if(li.x * zoomLevel + precision + xOffset > x && li.x * zoomLevel + xOffset - precision < x && li.y * zoomLevel + yOffset + precision > y && li.y * zoomLevel + yOffset - precision < y) {
							mmX = (int)(li.x * zoomLevel) + bl.x + xOffset;
							mmY = (int)(li.y * zoomLevel) + bl.y + yOffset;
						}
					}
				}
				
				// Guidelines are tried last, only when they are switched on and the previous move
				// did not snap, so the pointer can be moved off a snapped spot.
				if(mmX == -1 && glsOn && !cursorSnapped) {
					findGuidelines();
					
					for(Guideline gl : guidelines) {	
						boolean done = false;
						int i = 0, j = 0;
						// Searches the 21 by 21 pixel square around the cursor, column by column,
						// for the first pixel on the guideline.
						outerloop:
						for(i = -precision; i <= precision; i++) {
							for(j = -precision; j <= precision; j++) {
								if(pointIsOnGuideline(gl, (int)((x + i - xOffset) / zoomLevel), (int)((y + j - yOffset) / zoomLevel))) {
									done = true;
									break outerloop;
								}
							}
						}
						
						// The guideline is cut at the hit, so it draws from its origin to the snap
						// point. Each matching guideline updates the target, so the last one in
						// the list decides where the pointer goes.
						if(done) {
							gl.toX = (int)((x + i - xOffset) / zoomLevel);
							gl.toY = (int)((y + j - yOffset) / zoomLevel);
							
							mmX = (int)(gl.toX * zoomLevel) + bl.x + xOffset;
							mmY = (int)(gl.toY * zoomLevel) + bl.y + yOffset;
							
							Guideline[] gls = Arrays.copyOf(glsToDraw, glsToDraw.length + 1);
							gls[gls.length - 1] = gl;
							
							glsToDraw = gls;
							
							repaint();
						}
					}
				}
			}
			
			// Robot moves in screen coordinates, which is why the panel's screen origin bl was
			// added to each target.
			if(mmX != -1) {
				Robot r = null;
				try {
					r = new Robot();
					r.mouseMove(mmX, mmY);
					cursorSnapped = true;
					robotMM = true;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else cursorSnapped = false;
		}
	}
	
	//Keyboard press
	public void kp(KeyEvent e) {
		// The flags are refreshed on every press and read by md (Ctrl) and mm (Shift).
		ctrlDown = e.isControlDown();
		shiftDown = e.isShiftDown();
		altDown = e.isAltDown();
		
		// Ctrl alone: plus or up zoom in, minus or down zoom out, 0 resets zoom, A anti-aliasing, E
		// export, G guidelines, O open, T next tool, Z undo, Y redo, S save.
		if(ctrlDown && !shiftDown && !altDown) {
			switch(e.getKeyCode()) {
			case KeyEvent.VK_PLUS: case KeyEvent.VK_UP:
				// Zooming in keeps the offsets; zooming out halves them as well, as the mouse
				// wheel does.
				zoomLevel *= 2;
				repaint();
				break;
			case KeyEvent.VK_MINUS: case KeyEvent.VK_DOWN:
				zoomLevel /= 2;
				
				xOffset /= 2;
				yOffset /= 2;
				
				repaint();
				break;
			case KeyEvent.VK_0:
				zoomLevel = 1;
				repaint();
				break;
			case KeyEvent.VK_A:
				aaOn = !aaOn;
				repaint();
				break;
			case KeyEvent.VK_E:
				promptExport();
				break;
			case KeyEvent.VK_G:
				glsOn = !glsOn;
				break;
			case KeyEvent.VK_O:
				openFile();
				repaint();
				break;
			case KeyEvent.VK_T:
				// Cycles through tools 0 to 6 and drops any pathfinding start and target.
				tool++;
				
				pathFrom = -1;
				pathTo = -1;
				
				main.removePFW();
				
				if(tool > 6) tool = 0;
				main.updateTW();
				break;
			case KeyEvent.VK_Z:
				undo();
				repaint();
				break;
			case KeyEvent.VK_Y:
				redo();
				repaint();
				break;
			case KeyEvent.VK_S:
				saveFile();
				break;
			}
		} else if(ctrlDown && altDown && !shiftDown) {
			// Ctrl+Alt with R renames the selected layer.
			switch(e.getKeyCode()) {
			case KeyEvent.VK_R:
				renameLayer();
				break;
			}
		}
	}
	
	//Keyboard release
	public void kr(KeyEvent e) {
		// Any key release clears Ctrl and Shift; Alt keeps its last value until the next press.
		ctrlDown = false;
		shiftDown = false;
		
		Point ms = MouseInfo.getPointerInfo().getLocation();
		
		Robot r = null;
		
		try {
			r = new Robot();
			robotMM = true;
			
			//Move the mouse pointer with arrows
			switch(e.getKeyCode()) {
			// The arrow keys nudge the pointer one pixel left, up, right or down.
			case KeyEvent.VK_LEFT:
				r.mouseMove(ms.x - 1, ms.y);
				break;
			case KeyEvent.VK_UP:
				r.mouseMove(ms.x, ms.y - 1);
				break;
			case KeyEvent.VK_RIGHT:
				r.mouseMove(ms.x + 1, ms.y);
				break;
			case KeyEvent.VK_DOWN:
				r.mouseMove(ms.x, ms.y + 1);
				break;
			}
		} catch (Exception e1) {e1.printStackTrace();}
		
		// Releasing a letter key picks a tool: p 0 (panning), b 1, s 2, m 3, l 4, i 5, r 6.
		switch(String.valueOf(e.getKeyChar()).toLowerCase()) {
		case "p":
			tool = 0;
			break;
		case "b":
			tool = 1;
			break;
		case "s":
			tool = 2;
			break;
		case "m":
			tool = 3;
			break;
		case "l":
			tool = 4;
			break;
		case "i":
			tool = 5;
			break;
		case "r":
			tool = 6;
			break;
		}
		
		main.updateTW();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		// Both the panel itself and exportIMG paint through this method.
		super.paintComponent(g);
		
		drawOnCanvas(g);
	}
	
	//Drawing the drag line
	private void drawDragLine(Graphics g) {
		// The preview uses screen coordinates directly, with a stroke 10 × zoom wide in the
		// selected layer's colour.
		if(!(dragStart == null || dragEnd == null) && drawingLine) {
			g.setColor(main.layers[selLayer].colour);
			
			Graphics2D g2d = (Graphics2D) g;
			
			g2d.setStroke(new BasicStroke((int)(10 * zoomLevel)));
			g2d.drawLine(dragStart[0], dragStart[1], dragEnd[0], dragEnd[1]);
		}
	}
	
	//Returns the index of a line of the layer that ends at the point, skipping the excluded indices
	private int checkForLinesAtPoint(int x, int y, int layer, int[] exclude) {
		// Returns the first Line of the given layer with either end exactly at the point, skipping
		// the indices in exclude, or −1.
		for(int c = 0; c < nd.length; c++) {
			
			boolean checkLN = true;
			for(int d = 0; d < exclude.length; d++) if(c == exclude[d]) checkLN = false;
			
			if(!checkLN) continue;
			
			if(nd[c].type.equals("Line") && (nd[c].coords[0] == x && nd[c].coords[1] == y ||
					nd[c].coords[2] == x && nd[c].coords[3] == y) && nd[c].layer == layer) {
				return c;
			}
		}
		
		return -1;
	}
	
	//Increases an integer towards [to] by [by]
	private int increaseTowards(int start, int target, int by) {
		// Moves by exactly by, even past the target: 0 toward 5 by 10 gives 10, and 100 toward 0
		// gives 90.
		if(start == target) return start;
		
		if(target > start) {
			return start + by;
		} else {
			return start - by;
		}
	}
	
	//Actually drawing the data
	private void drawData(Graphics g) {
		
		// Three passes: all segments first, then node marks and names over them, then guidelines
		// on top.
		for(int c = 0; c < nd.length; c++) {
			if(nd[c].type.equals("Line")) {
				g.setColor(main.layers[nd[c].layer].colour);
				
				Graphics2D g2d = (Graphics2D) g;
				
				if(nd[c].pattern != 2) {
					// The width is 10 when selected, 7 when hovered and otherwise 5, times zoom;
					// pattern 2 dashes 10 on and 10 off.
					g2d.setStroke(new BasicStroke((float)(((c == ndSel)? 10 : (c == ndHover)? 7 : 5) * zoomLevel), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
				} else {
					g2d.setStroke(new BasicStroke((float)(((c == ndSel)? 10 : (c == ndHover)? 7 : 5) * zoomLevel), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {10, 10}, 0));
				}
				
				// Segments of the same layer joined at each end of this one.
				int scp0 = checkForLinesAtPoint(nd[c].coords[0], nd[c].coords[1], nd[c].layer, new int[] {c});
				int scp1 = checkForLinesAtPoint(nd[c].coords[2], nd[c].coords[3], nd[c].layer, new int[] {c});
				
				boolean scp = false;
				// At a joined second end, the straight part stops 10 units short, and a quadratic
				// curve with its control point at the joint bends toward the neighbour. For
				// (0,0)-(100,0) joined to (100,0)-(100,100), the curve runs from (90,0) to
				// (100,10) around (100,0).
				if(scp1 > -1) {
					scp = true;
					
					int x0 = nd[scp1].coords[2] == nd[c].coords[2] ? nd[scp1].coords[0] : nd[scp1].coords[2];
					int y0 = nd[scp1].coords[3] == nd[c].coords[3] ? nd[scp1].coords[1] : nd[scp1].coords[3];
					
					int fromX = increaseTowards(nd[c].coords[2], nd[c].coords[0], 10);
					int fromY = increaseTowards(nd[c].coords[3], nd[c].coords[1], 10);
					
					int cX = increaseTowards(nd[c].coords[2], x0, 10);
					int cY = increaseTowards(nd[c].coords[3], y0, 10);
					
					int spX = nd[c].coords[0];
					int spY = nd[c].coords[1];
					
					// When both ends are joined, the straight part also starts 10 units in, where
					// the other end's curve begins.
					if(scp0 > -1) {
						spX = increaseTowards(spX, nd[c].coords[2], 10);
						spY = increaseTowards(spY, nd[c].coords[3], 10);
					}
					
					g2d.drawLine((int)(spX * zoomLevel) + xOffset, (int)(spY * zoomLevel) + yOffset, (int)(fromX * zoomLevel) + xOffset, (int)(fromY * zoomLevel) + yOffset);
					
					QuadCurve2D q = new QuadCurve2D.Double();
					q.setCurve(fromX * zoomLevel + xOffset, fromY * zoomLevel + yOffset, 
								nd[c].coords[2] * zoomLevel + xOffset, nd[c].coords[3] * zoomLevel + yOffset, 
								cX * zoomLevel + xOffset, cY * zoomLevel + yOffset);
					
					g2d.draw(q);
					
					// Pattern 1 redraws the same path with a thinner white stroke, giving a line
					// with a white core.
					if(nd[c].pattern == 1) {
						g.setColor(Color.white);
						g2d.setStroke(new BasicStroke((float)(((c == ndSel)? 4 : (c == ndHover)? 3 : 2) * zoomLevel)));
						
						g2d.drawLine((int)(spX * zoomLevel) + xOffset, (int)(spY * zoomLevel) + yOffset, (int)(fromX * zoomLevel) + xOffset, (int)(fromY * zoomLevel) + yOffset);
						g2d.draw(q);
					}
				}
				
				// The same for a joint at the first end; when both ends are joined, the straight
				// part is drawn twice.
				if(scp0 > -1) {
					scp = true;
					
					int x0 = nd[scp0].coords[0] == nd[c].coords[0] ? nd[scp0].coords[2] : nd[scp0].coords[0];
					int y0 = nd[scp0].coords[1] == nd[c].coords[1] ? nd[scp0].coords[3] : nd[scp0].coords[1];
					
					int fromX = increaseTowards(nd[c].coords[0], nd[c].coords[2], 10);
					int fromY = increaseTowards(nd[c].coords[1], nd[c].coords[3], 10);
					
					int cX = increaseTowards(nd[c].coords[0], x0, 10);
					int cY = increaseTowards(nd[c].coords[1], y0, 10);
					
					int spX = nd[c].coords[2];
					int spY = nd[c].coords[3];
					
					if(scp1 > -1) {
						spX = increaseTowards(spX, nd[c].coords[0], 10);
						spY = increaseTowards(spY, nd[c].coords[1], 10);
					}
					
					g2d.drawLine((int)(spX * zoomLevel) + xOffset, (int)(spY * zoomLevel) + yOffset, (int)(fromX * zoomLevel) + xOffset, (int)(fromY * zoomLevel) + yOffset);
					
					QuadCurve2D q = new QuadCurve2D.Double();
					q.setCurve(fromX * zoomLevel + xOffset, fromY * zoomLevel + yOffset, 
								nd[c].coords[0] * zoomLevel + xOffset, nd[c].coords[1] * zoomLevel + yOffset, 
								cX * zoomLevel + xOffset, cY * zoomLevel + yOffset);
					
					g2d.draw(q);
					
					if(nd[c].pattern == 1) {
						g.setColor(Color.white);
						g2d.setStroke(new BasicStroke((float)(((c == ndSel)? 4 : (c == ndHover)? 3 : 2) * zoomLevel)));
						
						g2d.drawLine((int)(spX * zoomLevel) + xOffset, (int)(spY * zoomLevel) + yOffset, (int)(fromX * zoomLevel) + xOffset, (int)(fromY * zoomLevel) + yOffset);
						g2d.draw(q);
					}
				}
				
				// A segment with no joints is drawn straight from end to end.
				if(!scp) {
					g2d.drawLine((int)(nd[c].coords[0] * zoomLevel) + xOffset, (int)(nd[c].coords[1] * zoomLevel) + yOffset, (int)(nd[c].coords[2] * zoomLevel) + xOffset, (int)(nd[c].coords[3] * zoomLevel) + yOffset);
					
					if(nd[c].pattern == 1) {
						g.setColor(Color.white);
						g2d.setStroke(new BasicStroke((float)(((c == ndSel)? 4 : (c == ndHover)? 3 : 2) * zoomLevel)));
						
						g2d.drawLine((int)(nd[c].coords[0] * zoomLevel) + xOffset, (int)(nd[c].coords[1] * zoomLevel) + yOffset, (int)(nd[c].coords[2] * zoomLevel) + xOffset, (int)(nd[c].coords[3] * zoomLevel) + yOffset);
					}
				}
			}
		}
		
		for(int c = 0; c < nd.length; c++) {
			
			int xPlus = 0, yPlus = 0;
			
			// nodePosDiff moves only the drawn mark, in map units scaled by zoom; the stored point
			// stays where it is.
			int charX = (int)(nd[c].nodePosDiff.x * zoomLevel);
			int charY = (int)(nd[c].nodePosDiff.y * zoomLevel);
			
			switch(nd[c].type) {
			case "INode":
				if(drawInvis) {
					g.setColor(new Color(200, 200, 200));
					g.fillArc((int)((nd[c].coords[0] - 5) * zoomLevel) + xOffset + charX, (int)((nd[c].coords[1] - 5) * zoomLevel) + yOffset + charY, (int)(10 * zoomLevel), (int)(10 * zoomLevel), 0, 360);
					g.setColor(new Color(220, 220, 220));
					g.fillArc((int)((nd[c].coords[0] - 3) * zoomLevel) + xOffset + charX, (int)((nd[c].coords[1] - 3) * zoomLevel) + yOffset + charY, (int)(6 * zoomLevel), (int)(6 * zoomLevel), 0, 360);
				}
				break;
				
			case "Interchange":
				g.setColor(Color.black);
				g.fillArc((int)((nd[c].coords[0] - 10) * zoomLevel) + xOffset + charX, (int)((nd[c].coords[1] - 10) * zoomLevel) + yOffset + charY, (int)(20 * zoomLevel), (int)(20 * zoomLevel), 0, 360);
				g.setColor(Color.white);
				g.fillArc((int)((nd[c].coords[0] - 6) * zoomLevel) + xOffset + charX, (int)((nd[c].coords[1] - 6) * zoomLevel) + yOffset + charY, (int)(12 * zoomLevel), (int)(12 * zoomLevel), 0, 360);
				break;
				
			case "SmallStation":
				g.setColor(Color.black);
				g.fillArc((int)((nd[c].coords[0] - 6) * zoomLevel) + xOffset + charX, (int)((nd[c].coords[1] - 6) * zoomLevel) + yOffset + charY, (int)(12 * zoomLevel), (int)(12 * zoomLevel), 0, 360);
				g.setColor(Color.white);
				g.fillArc((int)((nd[c].coords[0] - 5) * zoomLevel) + xOffset + charX, (int)((nd[c].coords[1] - 5) * zoomLevel) + yOffset + charY, (int)(10 * zoomLevel), (int)(10 * zoomLevel), 0, 360);
				break;
				
			// A regular stop is a tick 10 units long toward its name location, in its layer's
			// colour; xPlus and yPlus push its label a further 5 units out.
			case "RegStop":
				g.setColor(main.layers[nd[c].layer].colour);
				
				int x = nd[c].coords[0] + charX;
				int y = nd[c].coords[1] + charY;
				
				switch(nd[c].nameLoc) {
				case "North":		y -= 10; yPlus = -5; break;
				case "North-east":	y -= 10; x += 10; xPlus =  5; yPlus = -5; break;
				case "East":		x += 10; xPlus =  5; break;
				case "South-east":	y += 10; x += 10; xPlus =  5; yPlus =  5; break;
				case "South":		y += 10; yPlus =  5; break;
				case "South-west":	y += 10; x -= 10; xPlus = -5; yPlus =  5; break;
				case "West":		x -= 10; xPlus = -5; break;
				case "North-west":	y -= 10; x -= 10; xPlus = -5; yPlus = -5; break;
				}
				
				x *= zoomLevel;
				y *= zoomLevel;
				
				Graphics2D g2d = (Graphics2D) g;
				g2d.setStroke(new BasicStroke((int)(5 * zoomLevel)));
				g2d.drawLine((int)(nd[c].coords[0] * zoomLevel) + charX + xOffset, (int)(nd[c].coords[1] * zoomLevel) + charY + yOffset, x + xOffset, y + yOffset);
				break;
			}
			
			if(!nd[c].name.equals("")) {
				int cX = 0, cY = 0;
				int lDX = nd[c].coords[0], lDY = nd[c].coords[1];
				
				int charPosX = (int)(nd[c].textPosDiff.x * zoomLevel);
				int charPosY = (int)(nd[c].textPosDiff.y * zoomLevel);
				
				// The names of the pathfinding start and target are drawn blue.
				g.setColor(c == pathFrom || c == pathTo ? Color.blue : Color.black);
				g.setFont(new Font("SansSerif", Font.PLAIN, (int)(14 * zoomLevel)));
				// Metrics come from the unscaled 14-point font, because label positions are worked
				// out in map units and only then scaled.
				FontMetrics fm = g.getFontMetrics(new Font("SansSerif", Font.PLAIN, 14));
				
				switch(nd[c].nameLoc) {
				
				case "North-east": 	cX = lDX + 10;	cY = lDY - 10; 			break;
				case "East": 		cX = lDX + 10;	cY = lDY + fm.getAscent() / 2;	break;
				case "South-east": 	cX = lDX + 10;	cY = lDY + 10 + fm.getAscent();	break;
				case "South": 		cX = lDX - fm.stringWidth(nd[c].name) / 2;
									cY = lDY + 10 + fm.getAscent();	
									break;
				case "South-west": 	cX = lDX - 10 - fm.stringWidth(nd[c].name);
									cY = lDY + 10 + fm.getAscent(); 
									break;
				case "West": 		cX = lDX - 10 - fm.stringWidth(nd[c].name);
									cY = lDY + fm.getAscent() / 2; 	
									break;
				case "North-west":	cX = lDX - 10 - fm.stringWidth(nd[c].name);
									cY = lDY - 10; 
									break;
				
				// North, and any unknown location, centres the name 10 units above the point.
				default:			cX = lDX - fm.stringWidth(nd[c].name) / 2;
									cY = lDY - 10;
									break;
				
				}
				
				cX *= zoomLevel;
				cY *= zoomLevel;
				
				g.drawString(nd[c].name,  cX + xOffset + (int)(xPlus * zoomLevel) + charPosX, cY + yOffset + (int)(yPlus * zoomLevel) + charPosY);
			}
		}
		
		// Each shown guideline is a one-pixel light grey line from its origin to the snap point.
		for(int c = 0; c < glsToDraw.length; c++) {
			g.setColor(Color.lightGray);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setStroke(new BasicStroke(1));
			
			g2d.drawLine((int)(glsToDraw[c].fromX * zoomLevel) + xOffset, (int)(glsToDraw[c].fromY * zoomLevel) + yOffset, (int)(glsToDraw[c].toX * zoomLevel) + xOffset, (int)(glsToDraw[c].toY * zoomLevel) + yOffset);
		}
	}
	
	//Applies the anti-aliasing setting
	private void setAA(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		
		if(aaOn) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		} else {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
	}
	
	//Draws the whole canvas
	private void drawOnCanvas(Graphics g) {
		// Background first, then the data, then the drag preview, so the preview is never covered.
		setAA(g);
		
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		drawData(g);
		
		drawDragLine(g);
	}
}
