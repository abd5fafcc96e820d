package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import java.util.Arrays;
import java.util.List;

/**
 * Shared gallery constants. FILE_EXTN holds lowercase extensions without a dot, and Arrays.asList
 * makes it fixed-size.
 */
public class AppConstant {

    // Number of columns of Grid View
    public static final int NUM_OF_COLUMNS = 3;

    // Gridview image padding
    public static final int GRID_PADDING = 8;

    // SD card image directory
    public static final String PHOTO_ALBUM = "";

    // supported file formats
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
    
}
