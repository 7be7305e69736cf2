/*
 * Dialog that turns a top and base age into an SVG template the user edits into a transect column.
 * Saving parses both ages, builds the document with generateTemplate, then asks for a destination
 * and writes it as UTF-8. generateTemplate stacks label rows, a red clipping rectangle sized by
 * the age span and two sample boundary lines down a running y cursor, then sizes the canvas to fit
 * them.
 */
package gui.transect;

import datastore.PatternManager;
import datastore.TransectColumn;

import gui.ActionDialog;
import gui.ExtensionFileFilter;
import gui.ImageGenerator;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.TSCFont;
import gui.TSCreator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.svg.SVGDocument;

import util.Point;
import util.Util;

public class TemplateGen extends javax.swing.JDialog implements ActionListener
{
	private JPanel dims;
	private JButton bCancel;
	private JLabel jLabel2;
	private JLabel usage;
	private JTextField tBaseAge;
	private JLabel jLabel1;
	private JPanel buttons;
	private JTextField tTopAge;
	private JButton bSave;

	public TemplateGen(JFrame frame)
	{
		super(frame);
		initGUI();
	}
	
	private void initGUI()
	{
		try
		{
			setTitle("Transect Template Generator");
			{
				dims = new JPanel();
				GridBagLayout dimsLayout = new GridBagLayout();
				getContentPane().add(dims, BorderLayout.CENTER);
				dims.setBorder(BorderFactory.createTitledBorder("Options"));
				dimsLayout.rowWeights = new double[] {0.1, 0.1, 1.0};
				dimsLayout.rowHeights = new int[] {7, 7, 7};
				dimsLayout.columnWeights = new double[] {0.1, 0.0, 0.0, 1.0};
				dimsLayout.columnWidths = new int[] {7, 7, 65, 7};
				dims.setLayout(dimsLayout);
				{
					tTopAge = new JTextField();
					dims.add(tTopAge, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					tTopAge.setText("0");
				}
				{
					jLabel1 = new JLabel();
					dims.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					jLabel1.setText("Top Age:");
				}
				{
					jLabel2 = new JLabel();
					dims.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					jLabel2.setText("Base Age:");
				}
				{
					tBaseAge = new JTextField();
					dims.add(tBaseAge, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					tBaseAge.setText("100");
				}
				{
					usage = new JLabel();
					// The usage label spans all four columns of row 2, whose row weight of 1.0
					// gives it the leftover vertical space.
					dims.add(usage, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					usage.setText("<html>" +
						"Edit the generated SVG template file in any SVG editor to create a Transect Column.<br>" +
						"Simply add polygons using patterns/swatches built into the template. The polygons should be entirely within the red clipping rectangle.<br>" +
						"<ul>" +
						"<li>You may edit the text (Top Age, etc) provided the \"Top Age:\", etc part remains</li>" +
						"<li>You may move/resize the red clipping rectangle</li>" +
						"<li>Do not overlap polygons unless one polygon is meant to be entirely within another.</li>" +
						"<li>Only add polygons, other shapes are ignored</li>" +
						"<li>Only the polygons' points and fill matters, any other attributes are ignored.</li>" +
						"<li>If two points are close to each other, TSCreator will merge them. This ensures there are no unwanted gaps or slight overlapping.</li>" +
						"</ul>" +
						"You may also add text labels. The text size and positioning will be kept as faithfully as possible, but font face will be lost. Please avoid multi-line text boxes." +
						"</html>");
				}
			}
			{
				buttons = new JPanel();
				getContentPane().add(buttons, BorderLayout.SOUTH);
				GridBagLayout buttonsLayout = new GridBagLayout();
				buttonsLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0};
				buttonsLayout.rowHeights = new int[] {7, -1, 7, -1};
				buttonsLayout.columnWeights = new double[] {1.0, 0.1, 0.1};
				buttonsLayout.columnWidths = new int[] {7, 7, 7};
				buttons.setLayout(buttonsLayout);
				{
					bCancel = new JButton();
					buttons.add(bCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					bCancel.setText("Cancel");
					bCancel.addActionListener(this);
				}
				{
					bSave = new JButton();
					buttons.add(bSave, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					bSave.setText("Save Template As...");
					bSave.addActionListener(this);
				}
			}
			
			setSize(607, 419);
		}
		catch (Exception e)
		{
			// Layout failures are only printed to standard output, so the constructor still
			// returns.
			e.printStackTrace(System.out);
		}
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == bCancel)
		{
			// Cancel hides and releases the dialog without building or writing anything.
			setVisible(false);
			dispose();
		}
		else if (ae.getSource() == bSave)
		{
			double top = Util.parseDouble(tTopAge.getText(), 0);
			double base = Util.parseDouble(tBaseAge.getText(), 0);
			// Swapping keeps top no greater than base, so top 100 and base 0 become 0 and 100, and
			// the template box height stays non-negative.
			if (top > base)
			{
				final double temp = top;
				top = base;
				base = temp;
			}
			// The template is built before the file chooser opens, so it is generated even when
			// the user then cancels.
			SVGDocument doc = generateTemplate(top, base);
			
			JFileChooser chooser = new JFileChooser();
			ExtensionFileFilter eff = new ExtensionFileFilter ( ) ;
			eff.setDescription("SVG file (*.svg)");
			eff.addExtension("svg", true);
			chooser.setFileFilter(eff); 
			// The last used directory is shared through TSCreator.fileChooserPath and updated
			// after an approved choice.
			if (TSCreator.fileChooserPath != null)
				chooser.setCurrentDirectory(TSCreator.fileChooserPath);
			int returnVal = chooser.showSaveDialog(this);
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				//display status dialog
				ActionDialog ad = new ActionDialog("Saving Transect Template SVG...");
				ad.setVisible(true);
				
				String absolutePath = util.FileUtils.appendExtension(chooser.getSelectedFile().getAbsolutePath(), "svg");
				
				TSCreator.fileChooserPath = chooser.getCurrentDirectory();
				try
				{
					// The dialog closes only after a successful write; on an exception the error
					// is shown and the dialog stays open for another try.
					final OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(absolutePath), "UTF-8");
					gui.ImageGenerator.write(doc, fw);
					fw.close();
					ad.setVisible(false);
					setVisible(false);
					dispose();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(TemplateGen.this, ex.getMessage(), "Error writing template SVG", JOptionPane.ERROR_MESSAGE);
				}
				catch (OutOfMemoryError oome)
				{
					JOptionPane.showMessageDialog(TemplateGen.this, "Out of memory!", "Error writing template SVG", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Public static flag that generateTemplate sets true only while the sample lines are generated
	 * and drawn, and resets to false afterwards.
	 */
	public static boolean forTemplateGen = false;
	public SVGDocument generateTemplate(double topAge, double baseAge)
	{
		final TSCreator curCreator = TSCreator.curCreator;
		final PatternManager patMan = TSCreator.db.patMan;
		ImageGenerator ig = new ImageGenerator(null, null, patMan);
		
		// Writing the patterns into the generator puts them into the template, where the user can
		// fill polygons with them.
		patMan.writePatternsToIG(ig);
		
		// The empty-named column is used for its xLow and xHigh range and to construct the sample
		// Line objects.
		final TransectColumn templateCol = new TransectColumn("");
		
		final int BOX_WIDTH = 200;
		final int SVG_PER_AGE = 2;
		final int MARGIN = 10;
		final int TEXT_MARGIN = 5;
		final int LINE_SAMPLE_LENGTH = 30;

		// Two SVG units per age unit, so ages 0 to 100 give a box 200 units tall.
		final double boxHeight = (baseAge - topAge) * SVG_PER_AGE;
		final TSCFont font = new TSCFont("Arial", Font.PLAIN, 12, Color.BLACK);
		
		// maxWidth starts at the box width and grows to the widest text row, so the canvas fits
		// every row.
		double maxWidth = BOX_WIDTH;
		// y is the running vertical cursor; each row advances it by the row height plus
		// TEXT_MARGIN.
		double y = MARGIN;
			StringWrappingInfo swi = ig.getSWIOneLine("Top Age: " + topAge, font, 1, null);
			ig.drawString(swi, MARGIN, y, swi.getWidth(), swi.getHeight(), 3);
			maxWidth = Math.max(swi.getWidth(), maxWidth);
		y += swi.getHeight() + TEXT_MARGIN;
			swi = ig.getSWIOneLine("Base Age: " + baseAge, font, 1, null);
			ig.drawString(swi, MARGIN, y, swi.getWidth(), swi.getHeight(), 3);
			maxWidth = Math.max(swi.getWidth(), maxWidth);
		y += swi.getHeight() + TEXT_MARGIN;
		// The red rectangle is unfilled and sits between the age labels and the instructions.
		ig.drawRect(MARGIN, y, BOX_WIDTH, boxHeight, "stroke: red; stroke-width: 1; fill: none;");
		y += boxHeight + TEXT_MARGIN;
			swi = ig.getSWIOneLine("To show unconformities, cross copies of the following lines", font, 1, null);
			ig.drawString(swi, MARGIN, y, swi.getWidth(), swi.getHeight(), 3);
			maxWidth = Math.max(swi.getWidth(), maxWidth);
		y += swi.getHeight() + TEXT_MARGIN;
			swi = ig.getSWIOneLine("with the unconformity. Rotate/scale ok.", font, 1, null);
			ig.drawString(swi, MARGIN, y, swi.getWidth(), swi.getHeight(), 3);
			maxWidth = Math.max(swi.getWidth(), maxWidth);
		// A double margin separates the instructions from the sample-line rows.
		y += swi.getHeight() + TEXT_MARGIN * 2;
			swi = ig.getSWIOneLine("Interfingering: ", font, 1, null);
			ig.drawString(swi, MARGIN, y, swi.getWidth(), swi.getHeight(), 3);
			maxWidth = Math.max(swi.getWidth(), maxWidth);
			// The sample lines start just after the wider of the two labels, and each line is
			// vertically centred on its label row.
			double linesX = MARGIN + swi.getWidth() + TEXT_MARGIN;
			double interfingerY = y + swi.getHeight() / 2.0;
		y += swi.getHeight() + TEXT_MARGIN;
			swi = ig.getSWIOneLine("Wavy: ", font, 1, null);
			ig.drawString(swi, MARGIN, y, swi.getWidth(), swi.getHeight(), 3);
			maxWidth = Math.max(swi.getWidth(), maxWidth);
			linesX = Math.max(linesX, MARGIN + swi.getWidth() + TEXT_MARGIN);
			double wavyY = y + swi.getHeight() / 2.0;
		y += swi.getHeight() + TEXT_MARGIN;
		y += MARGIN;
		
		// Width adds MARGIN on both sides of maxWidth; height is the final cursor, which already
		// includes the bottom MARGIN.
		final double width = 2 * MARGIN + maxWidth;
		final double height = y;
		
		ig.setCanvasSize(width, height);
		
		// Canvas x values are mapped into the column's xLow to xHigh range; with a range of 0 to 1
		// and a width of 400, linesX 100 becomes 0.25, while y stays in canvas units.
		final double xFactor = (templateCol.xHigh - templateCol.xLow) / width;
		final double xAdd = templateCol.xLow;
		
		final TransectColumn.Line interfingerLine = templateCol.new Line(new Point(linesX * xFactor + xAdd, interfingerY),
			new Point((linesX + LINE_SAMPLE_LENGTH) * xFactor + xAdd, interfingerY), "lapping");
		// The interfingering sample is drawn at half the amplitude its Line was constructed with.
		interfingerLine.amplitude /= 2;
		final TransectColumn.Line wavyLine = templateCol.new Line(new Point(linesX * xFactor + xAdd, wavyY),
			new Point((linesX + LINE_SAMPLE_LENGTH) * xFactor + xAdd, wavyY), "wavy");
		final Settings settings = new Settings(null);
		// The settings span age 0 to the canvas height at one unit per age, which matches the
		// unscaled y values given to the line points.
		settings.topAge = 0;
		settings.baseAge = height;
		settings.unitsPerMY = 1;
		
		forTemplateGen = true;
		TransectColumn.Line[] lines = {interfingerLine, wavyLine};
		for (int i = 0; i < lines.length; i ++)
		{
			// Points are generated first, then drawn as an unfilled black stroke over the whole
			// canvas area.
			lines[i].generatePoints(ig, 0, 0, width, height, settings);
			lines[i].draw(ig, 0, 0, width, height, settings, "fill: none; stroke: black; stroke-width: 1;");
		}
		forTemplateGen = false;
		
		return (ig.getDocument());
	}
}
