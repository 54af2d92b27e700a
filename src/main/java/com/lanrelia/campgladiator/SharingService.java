/*
 * Share target contract: drawable logo id, title, and an action on image files.
 */
package com.lanrelia.campgladiator;

import java.io.File;
import java.util.ArrayList;

public interface SharingService {

    int getLogo();

    String getTitle();

    void share(ArrayList<File> imageFiles);
}
