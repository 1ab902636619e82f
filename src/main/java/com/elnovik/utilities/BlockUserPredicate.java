/*
 * Matches list items whose soapbox entry has the given author network ID; items with any other
 * model type never match.
 */
package com.elnovik.utilities;

import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

public class BlockUserPredicate implements Predicate<RecyclerViewModel>
{
    String authorNetworkID;

    public BlockUserPredicate(String authorNetworkID)
    {
        this.authorNetworkID = authorNetworkID;
    }

    @Override
    public boolean apply(RecyclerViewModel input)
    {
        if (input.getModel() instanceof SoapboxViewModel)
        {
            SoapboxViewModel model = (SoapboxViewModel) (input.getModel());
            // A null authorNetworkID here throws, while a null author on the entry just gives
            // false.
            return (authorNetworkID.equals(model.entry.authorNetworkID));
        }

        return false;
    }
}
