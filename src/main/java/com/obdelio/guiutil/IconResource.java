package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
  An icon made from an image resource. 
  <p>
  Each icon resource may have a description.
  <p>
  A double-size (high-resolution) image is painted at half its size.
*/
public class IconResource implements Icon
{
    /**
     * width and height are the painted size. For a double-size image they are half the pixel size:
     * a 32x32 image paints as 16x16.
     */
    public final Image image;
    public final boolean isDoubleSizeImage;
    public final int width;
    public final int height;
    protected String description;

    protected Image disabledImage;
    
    /**
       Create a said IconResource.
    */
    public IconResource(Class<?> c, String name)
    {
        this(ImageResource.get(c, name));
    } 

    /**
       Create a said IconResource.
    */
    public IconResource(URL url)
    {
        this(ImageResource.get(url));
    }

    /**
       Create a said IconResource.
    */
    public IconResource(Image image)
    {
        this.image = image;
        if (image == null) {
            isDoubleSizeImage = false;
            // A null image yields a zero-size icon.
            height = width = 0;
        } else {
            isDoubleSizeImage = ImageResource.isDoubleSizeImage(image);
            if (isDoubleSizeImage) {
                // Integer division truncates odd sizes: 33 becomes 16.
                width = image.getWidth(null) / 2;
                height = image.getHeight(null) / 2;
            } else {
                width = image.getWidth(null);
                height = image.getHeight(null);
            }
        }
    }

    /**
       Create a said IconResource.
    */
    public IconResource(Class<?> c, String name, Color src, Color dst)
    {
        this(ImageResource.get(c, name, src, dst));
    } 

    /**
       Create a said IconResource.
    */
    public IconResource(URL url, Color src, Color dst)
    {
        this(ImageResource.get(url, src, dst));
    }

    public int getIconWidth()
    {
        return width;
    }
 
    public int getIconHeight()
    {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Image img = this.image;

        // The disabled image is used only when a component is given and that component is
        // disabled. It is created on first need and then reused.
        if (c != null) {
            if (!c.isEnabled()) {
                if (disabledImage == null) {
                    disabledImage = ImageResource.createDisabledImage(image);
                }
                img = disabledImage;
            }
        }

        // The disabled image comes from the same image, so it is painted at the same half size.
        if (isDoubleSizeImage) {
            ImageResource.drawDoubleSizeImage(g, img, x, y);
        } else {
            g.drawImage(img, x, y, null); // no observer
        }
    }
    
    /**
       Set a description of the icon.
       
       @param description description of the icon
    */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
       Get the description of the icon.
       
       @see #setDescription
    */
    public String getDescription()
    {
        return description;
    }

    /**
       Set the disabled icon of an AbstractButton component,
       unless icon is an ImageIcon.
    */
    public static void setDisabledIcon(AbstractButton c, Icon icon)
    {
        // An ImageIcon is left out so the component keeps deriving its disabled look through the
        // look and feel. Null clears any disabled icon already set.
        if (icon == null || !(icon instanceof ImageIcon)) {
            c.setDisabledIcon(icon);
        }
    }

    /**
       Set the disabled icon of a JLabel component,
       unless icon is an ImageIcon.
    */
    public static void setDisabledIcon(JLabel c, Icon icon)
    {
        if (icon == null || !(icon instanceof ImageIcon)) {
            c.setDisabledIcon(icon);
        }
    }

    /**
       Set the disabled selected icon of an AbstractButton component,
       unless icon is an ImageIcon.
    */
    public static void setDisabledSelectedIcon(AbstractButton c, Icon icon)
    {
        if (icon == null || !(icon instanceof ImageIcon)) {
            c.setDisabledSelectedIcon(icon);
        }
    }
    
    /**
       Create a disabled icon for a component using the current look and
       feel. If aspects is null, just use a JButton. Returns icon itself
       if the look and feel creates no disabled icon.
    */
    public static Icon createDisabledIcon(Icon icon, JComponent aspects)
    {
        // A plain JButton supplies the component context the look and feel needs when none is
        // given.
        if (aspects == null) {
            aspects = new JButton();
        }
        LookAndFeel lf = UIManager.getLookAndFeel();
        Icon di = lf.getDisabledIcon(aspects, icon);

        // Falls back to the icon itself when the look and feel returns null.
        return (di != null) ? di : icon;
    }
}
