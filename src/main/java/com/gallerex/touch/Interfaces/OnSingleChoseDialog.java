package com.gallerex.touch.Interfaces;

public interface OnSingleChoseDialog {
    /**
     * which identifies the item chosen when the dialog's button is pressed.
     */
    public void onSelectedItemWhenButtonPressed(int which);
}
