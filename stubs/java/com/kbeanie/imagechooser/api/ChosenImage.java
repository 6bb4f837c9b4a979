// Stands in for com.kbeanie.imagechooser.api.ChosenImage of the kbeanie image-chooser library
// (not served by any registry here): the image the chooser copied into its folder.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePathOriginal;

    public ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
