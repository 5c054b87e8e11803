// Stand-in for the BoomMenu library (com.nightonke:boommenu), which no registry serves; written from
// the app's calls.
package com.nightonke.boommenu.BoomButtons;

/** Told which boom button was tapped. */
public interface OnBMClickListener {

    void onBoomButtonClick(int index);
}
