package com.calberel.quickprint.sdk;

import java.io.File;
import java.util.ArrayList;

/**
 * {@code LocalCart} provides basic operations for the local cart.
 * <br><br>
 * These methods provide basic cart information related to images.
 */
public interface LocalCart {

    /**
     * Returns maximum cart size for image uploads on current device.
     *
     * @return max cart size for image uploads on current device
     * @throws WagCheckoutContextException with {@code WagCheckoutContextException}
     *                                     ERR_CODE_INITIALIZATION if the sdk failed
     *                                     to initialize
     */
    int getMaxCartSize() throws WagCheckoutContextException;

    /**
     * Returns a list, which contains images and corresponding statuses in cart.
     *
     * @return a list of image paths and corresponding statuses in cart
     */
    public ArrayList<String> getImages();

    /**
     * Removes uploaded images from the local storage and the cart.
     * <br><br>
     * Only uploaded images can be deleted from the cart.
     * <br><br>
     *
     * @param selectedFilesList the list of files selected for deletion.
     * @throws WagCheckoutContextException with {@code WagCheckoutContextException}
     *                                     <ul>
     *                                     <li>ERR_CODE_INITIALIZATION if the sdk failed
     *                                     to initialize</li>.
     *                                     <li>ERR_CODE_EMPTY_CART if the cart is empty.</li>
     *                                     <li>ERR_CODE_INVALID_IMAGE if the image is either
     *                                     null or not present on the local storage.</li>
     *                                     </ul>
     */
    public void removeImages(ArrayList<File> selectedFilesList) throws WagCheckoutContextException;

}
