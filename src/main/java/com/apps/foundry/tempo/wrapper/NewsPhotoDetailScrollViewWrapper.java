/*
 * Keeps the root view of a photo strip row and resolves on demand its
 * ObservableHorizontalScrollView and ten PhotoImageView slots, photo_button_1 through
 * photo_button_10. The strip has at most ten slots, because each slot has its own field, getter
 * and id. There is no accessor by index, so a caller that walks the slots by number must map each
 * number to its getter. Each getter searches the row until it finds its view and keeps that view
 * afterwards.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.element.ObservableHorizontalScrollView;
import com.apps.foundry.tempo.element.PhotoImageView;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsPhotoDetailScrollViewWrapper {
    private View _baseView;
    /**
     * This is resolved from R.id.base_scroll and cast to the app's own scroll view type. The cast
     * fails if the layout puts a plain HorizontalScrollView under that id.
     */
    private ObservableHorizontalScrollView _horizontalScrollView;
    /**
     * The ten slot fields start as null and stay null until their getter first finds the view. The
     * number in each field name matches the number in its id.
     */
    private PhotoImageView _imageButton1;
    private PhotoImageView _imageButton2;
    private PhotoImageView _imageButton3;
    private PhotoImageView _imageButton4;
    private PhotoImageView _imageButton5;
    private PhotoImageView _imageButton6;
    private PhotoImageView _imageButton7;
    private PhotoImageView _imageButton8;
    private PhotoImageView _imageButton9;
    private PhotoImageView _imageButton10;

    public NewsPhotoDetailScrollViewWrapper(View baseView) {
        _baseView = baseView;
    }

    public ObservableHorizontalScrollView getHorizontalScrollView() {
        if (_horizontalScrollView == null) {
            _horizontalScrollView = (ObservableHorizontalScrollView) _baseView.findViewById(R.id.base_scroll);
        }
        return _horizontalScrollView;
    }

    /**
     * The slot getters differ only in their field and id. Adding another slot needs a new field, a
     * new getter and a new layout id, added together.
     */
    public PhotoImageView getImageButton1() {
        if (_imageButton1 == null) {
            _imageButton1 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_1);
        }
        return _imageButton1;
    }

    public PhotoImageView getImageButton2() {
        if (_imageButton2 == null) {
            _imageButton2 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_2);
        }
        return _imageButton2;
    }

    public PhotoImageView getImageButton3() {
        if (_imageButton3 == null) {
            _imageButton3 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_3);
        }
        return _imageButton3;
    }

    public PhotoImageView getImageButton4() {
        if (_imageButton4 == null) {
            _imageButton4 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_4);
        }
        return _imageButton4;
    }

    public PhotoImageView getImageButton5() {
        if (_imageButton5 == null) {
            _imageButton5 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_5);
        }
        return _imageButton5;
    }

    public PhotoImageView getImageButton6() {
        if (_imageButton6 == null) {
            _imageButton6 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_6);
        }
        return _imageButton6;
    }

    public PhotoImageView getImageButton7() {
        if (_imageButton7 == null) {
            _imageButton7 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_7);
        }
        return _imageButton7;
    }

    public PhotoImageView getImageButton8() {
        if (_imageButton8 == null) {
            _imageButton8 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_8);
        }
        return _imageButton8;
    }

    public PhotoImageView getImageButton9() {
        if (_imageButton9 == null) {
            _imageButton9 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_9);
        }
        return _imageButton9;
    }

    public PhotoImageView getImageButton10() {
        if (_imageButton10 == null) {
            _imageButton10 = (PhotoImageView) _baseView.findViewById(R.id.photo_button_10);
        }
        return _imageButton10;
    }
}
