/*
 * Paints a fixed 16-pixel circle in a given colour with a black outline, used as a legend swatch
 * beside a text label.
 */
package map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

class LegendCircle extends JPanel 
{
    static final int CIRCLE_SIZE = 16;
    Color circleColor;
    
    LegendCircle( Color color )
    {
        circleColor = color;
        setPreferredSize(new Dimension(CIRCLE_SIZE,CIRCLE_SIZE));
    }
    
    @Override
    public void    paintComponent( Graphics screen )
    {
        screen.setColor(circleColor);
        screen.fillOval( 0, 0, CIRCLE_SIZE, CIRCLE_SIZE );
        
        // The outline is drawn after the fill so it stays on top of the coloured edge.
        screen.setColor(Color.black);
        screen.drawOval( 0, 0, CIRCLE_SIZE, CIRCLE_SIZE );
        
    }

    
}
