package com.fenlerel.msdict.viewer;

import com.fenlerel.billing.BillingManager;

class MSDictApp$1 implements BillingManager.BillingListener {
    final MSDictApp app;
    
    MSDictApp$1(MSDictApp app) {
        super();
        this.app = app;
    }
    
    @Override
    public void onPurchasesVerified() {
        MSDictApp.premium = true;
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.onPurchaseChecked();
        }
    }
    
    @Override
    public void onPurchasesFailed() {
    }
}
