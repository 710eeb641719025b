// Stand-in for the image cropping library's crop view (the real library is not to be had here):
// only its crop shapes, which callers pass to CropImage's builder.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
