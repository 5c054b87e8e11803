/*
 * Provides a fixed product lookup by position, plus a retained fragment that keeps its hosting
 * activity as a listener between attach and detach and reads its fragmentId from its arguments.
 */
package com.renvodor.pharmacy;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.renvodor.common.app.CommonApplication;

public class ProductFragment extends Fragment {

    private ProductFragmentListener listener;
    Context context;
    CommonApplication app;
    int fragmentId;

    /**
     * Returns a four-element array for positions 0 to 4: two text labels, an image URL, and a
     * fourth string that is empty for positions 0 to 3. Any other position returns null, so
     * callers must check the result.
     */
    public static String[] getProductInfo(int position) {

        String[] productInfo = null;
        switch (position) {

            case 0:

                productInfo = new String[] {
                        "NAC 600 mg",
                        "NAC 600 mg Veg Capsules",
                        "http://media.example/store/Pharmacy/Nac-600mg.png",
                        ""
                };
                break;

            case 1:

                productInfo = new String[] {
                        "PCOS Diva",
                        "PCOS Diva N-Acetyl Cysteine (NAC)",
                        "http://media.example/store/Pharmacy/PCOS-Diva-N-Acetyl-Cysteine-340x340.png",
                        ""
                };
                break;

            case 2:

                productInfo = new String[] {
                        "Glycopyrrolate",
                        "Glycopyrrolate Injection USP 0.2 mg/mL",
                        "http://media.example/store/Pharmacy/2861_v_glycopyrrolate_0_2m-240x240.png",
                        ""
                };
                break;

            case 3:

                productInfo = new String[] {
                        "Hydromorphone HP",
                        "Hydromorphone Hydrochloride Injection USP",
                        "http://media.example/store/Pharmacy/4101_v_hydromorphone_hp_20-240x240.png",
                        ""
                };
                break;

            case 4:

                productInfo = new String[] {
                        "Lifebuoy 70g",
                        "Lifebuoy Soap 70g",
                        "http://media.example/store/Pharmacy/Lifebuoy-Active-Cool-Fresh.png",
                        "6281006476349"
                };
                break;

            default:

                break;
        }

        return productInfo;
    }

    //Fragment interface.
    interface ProductFragmentListener { }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The cast throws ClassCastException unless the hosting activity implements
        // ProductFragmentListener; the interface declares no methods, so implementing it is the
        // only requirement.
        this.listener = (ProductFragmentListener) activity;
        this.context = activity.getApplicationContext();
        // The application object must be a CommonApplication for this cast to succeed.
        this.app = (CommonApplication)this.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate and the argument read
        // below do not repeat on rotation, while attach and detach still do.
        setRetainInstance(true);

        Bundle extra = getArguments();
        // getArguments must not be null here; a missing mFragmentId key reads as 0.
        this.fragmentId = extra.getInt("mFragmentId");
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Clearing the reference keeps the retained fragment from holding on to the detached
        // activity.
        this.listener = null;
    }
}
