// Stands in for com.kbeanie.imagechooser.api.ImageChooserListener of the kbeanie image-chooser
// library (not served by any registry here). ImageChooserManager.submit calls it on the thread that
// calls submit, which in the app is the main thread (onActivityResult).
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
