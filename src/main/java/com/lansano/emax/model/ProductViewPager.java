/*
 * Holds a single image string, read and written through plain accessors.
 */
package com.lansano.emax.model;

public class ProductViewPager
{
    String image;

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

}
