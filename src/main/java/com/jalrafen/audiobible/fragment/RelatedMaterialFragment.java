/*
 * Base for study-material fragments that open a content file: a ".list" file, or any file when
 * BillingManager allows study text, is pushed into the parent StudyOptionsContainerFragment. Any
 * other file starts BillingManager's study-access check instead.
 */
package com.jalrafen.audiobible.fragment;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;

public abstract class RelatedMaterialFragment extends Fragment
{
    public static final String ARGS_CONTENT_FILE = "file";

    protected boolean needsPurchase(String filePath) {
        return !filePath.endsWith(".list") &&
               !Managers.get(BillingManager.class).canDisplayStudyText(null);
    }

    protected void push(String filePath, String bookName) {
        if (!needsPurchase(filePath)) {
            // Nothing happens when the parent is not a StudyOptionsContainerFragment.
            Fragment p = getParentFragment();
            if (p instanceof StudyOptionsContainerFragment) {
                ((StudyOptionsContainerFragment)p).push(filePath, bookName, true);
            }
        } else {
            Managers.get(BillingManager.class).checkStudyAllowed(getActivity(), null, null);
        }
    }
}
