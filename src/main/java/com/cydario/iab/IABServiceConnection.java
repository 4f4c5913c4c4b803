/*
 * Holds the billing service proxy once the binding completes and starts consuming still-owned
 * items on each connection; the field is null before connecting and after disconnection.
 */
package com.cydario.iab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public class IABServiceConnection implements ServiceConnection {
    public IInAppBillingService IABService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        IABService = IInAppBillingService.Stub.asInterface(service);
        IABHelper.CostAllPurchasedItem(IABService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        IABService = null;
    }

}
