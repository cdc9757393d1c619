/*
 * Keeps the app's premium purchase flag and display prices in one persisted singleton, and
 * refreshes them through a billing processor. Fields marked @Persisted are written by save() and
 * read by load() in the PersistentSettings base, while the transient processor and monitor live
 * only in memory. At startup, initBilling builds a processor wired to a BillingListener. When
 * onBillingInitialized fires, a thread fetches the one-time product's details, updates the prices
 * and loads owned purchases, and restorePurchases then runs restorePurchaseState under the
 * monitor. Any change to the status or prices broadcasts premiumChangedAction, and the monitor
 * keeps restores from overlapping with release.
 */
package org.calvanix.autodonotdisturb.premium;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.util2.DataTables;
import org.calvanix.autodonotdisturb.util2.PersistentSettings;

public class PremiumStatusManager extends PersistentSettings {

    /**
     * broadcastStatusChange sends this action only when setPremiumStatus sees the flag flip or
     * updatePrices sees any of the four price strings change.
     */
    public static String premiumChangedAction = "org.calvanix.autodonotdisturb.PremiumStatusOrPriceChanged";
    /**
     * Singleton built lazily by ensureInstance or getInstance, each using lock2 with a second null
     * check so two racing threads still create one instance.
     */
    private static PremiumStatusManager instance;
    private static final Object lock2 = new Object();
    public static String skuPremium = "premium";
    public static String skuPremiumAnnual = "premium_annual";
    public static String skuPremiumOtp = "premium_otp";

    /**
     * restorePurchaseState probes the SKUs in this list order, and onProductPurchased uses
     * membership in it to decide whether a purchase is premium.
     */
    public static List<String> allSkus = Arrays.asList(skuPremium, skuPremiumOtp, skuPremiumAnnual);
    @Persisted(key = "DNDPremiumStatusManager.premiumPurchaseDate")
    @SerializedName("premiumPurchaseDate")
    private Date purchaseDate;
    /**
     * Combined price text shown until updatePrices stores the values fetched from billing; the
     * four price fields are replaced together.
     */
    @Persisted(key = "DNDPremiumStatusManager.cachedPremiumPrice")
    @SerializedName("cachedPremiumPrice")
    private String premiumPrice = "£3.09/year or £2.80" ;
    @Persisted(key = "DNDPremiumStatusManager.cachedPremiumPriceSub")
    @SerializedName("cachedPremiumPriceSub")
    private String premiumPriceSub = "£0.69/month" ;
    @Persisted(key = "DNDPremiumStatusManager.cachedPremiumPriceOtp")
    @SerializedName("cachedPremiumPriceOtp")
    private String premiumPriceOtp = "£2.80";
    @Persisted(key = "DNDPremiumStatusManager.cachedPremiumPriceAnnual")
    @SerializedName("cachedPremiumPriceAnnual")
    private String premiumPriceAnnual = "£3.09/year";
    /**
     * Written only through setPremiumStatus; the false default keeps a fresh install non-premium
     * until a restore finds a purchase.
     */
    @Persisted(key = "DNDPremiumStatusManager.cachedPremiumStatus")
    @SerializedName("cachedPremiumStatus")
    private boolean premiumStatus = false;
    @Persisted(key = "DNDPremiumStatusManager.isPremiumSubAutoRenewing")
    @SerializedName("isSubAutoRenewing")
    private boolean subAutoRenewing;
    /**
     * Stays null until a restore stores the state of a valid purchase; getPurchaseState turns null
     * into SubscriptionExpired.
     */
    @Persisted(key = "DNDPremiumStatusManager.purchaseState")
    @SerializedName("purchaseState")
    private PurchaseState purchaseState = null;

    /**
     * Marked transient, so it is never persisted; it is rebuilt by initBilling after release
     * clears it.
     */
    transient BillingProcessor billingProcessor;
    /**
     * Lock shared by release, restorePurchases and RestoreRunnable, so a restore never reads a
     * processor that release is tearing down at the same moment.
     */
    private transient Object monitor = new Object();

    /**
     * Whether this user has bought premium: the stored purchase flag, without the trial unlock
     * that hasPremiumAccess adds, so a running trial still gets the trial and purchase page.
     */
    public boolean isAvailable() {
        return premiumStatus;
    }

    public boolean isSubAutoRenewing() {
        return subAutoRenewing;
    }

    private PremiumStatusManager(Context context) {
        super(context);

    }

    /**
     * Loads synchronously on the calling thread. The unlocked fast path also reloads an existing
     * instance whose isLoaded() is false, for example one that getInstance created and whose
     * background load has not finished.
     */
    public static PremiumStatusManager ensureInstance(final Context context) {
        if (instance != null) {
            if (!instance.isLoaded()) instance.load();
            return instance;
        }

        synchronized(PremiumStatusManager.lock2) {
            if (instance == null) {
                instance = new PremiumStatusManager(context);
                instance.load();
            }
        }
        return instance;
    }

    /**
     * Returns at once and loads on an AsyncTask, so callers may read the field defaults until load
     * finishes. Load errors are logged, not thrown. An existing instance is returned as it is,
     * whether loaded or not.
     */
    public static PremiumStatusManager getInstance(final Context context) {
        if (instance != null) return instance;

        synchronized(PremiumStatusManager.lock2) {
            if (instance == null) {
                instance = new PremiumStatusManager(context);

                AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        try {
                            instance.load();
                        }
                        catch (Exception ex) {
                            Log.e("AutoDoNotDisturb", "Error occured loading!", ex);
                            ex.printStackTrace();
                        }
                        return null;
                    }
                };
                at.execute();
            }
        }
        return instance;
    }

    /**
     * Locks both this and the monitor, so it cannot interleave with initBilling (synchronized on
     * this) or with a restore (on the monitor). The field is cleared even when release throws
     * IllegalArgumentException, so the next getBillingProcessor call builds a new one.
     */
    public synchronized void release() {
        synchronized(this.getMonitor()) {
            if (this.billingProcessor != null) {
                try {
                    this.billingProcessor.release();
                } catch (IllegalArgumentException ex) {
                    //Ignore errors when releasing
                }
                this.billingProcessor = null;
            }
        }
    }

    /**
     * No work is needed after load; the persisted fields are used as read.
     */
    @Override
    public void onLoaded() {

    }

    /**
     * Saves on every call but broadcasts only on a real flip: setting true when it is already true
     * saves and sends nothing.
     */
    public void setPremiumStatus(final Context context, final boolean status) {
        boolean statusChanged = status != this.premiumStatus;
        this.premiumStatus = status;
        this.save();

        if (statusChanged) {
            this.broadcastStatusChange(context);
        }
    }

    /**
     * The change test runs before the fields are overwritten. All four fields are stored and saved
     * even when none differ, and only a difference triggers the broadcast.
     */
    public void updatePrices(final Context context, final String price, final String priceSub, final String priceOtp, final String priceAnnual) {
        boolean statusChanged = !(this.premiumPrice.equals(price) && this.premiumPriceOtp.equals(priceOtp) && this.premiumPriceSub.equals(priceSub) && this.premiumPriceAnnual.equals(priceAnnual));

        this.premiumPrice = price;
        this.premiumPriceSub = priceSub;
        this.premiumPriceOtp = priceOtp;
        this.premiumPriceAnnual = priceAnnual;
        this.save();

        if (statusChanged) {
            this.broadcastStatusChange(context);
        }
    }

    @Override
    public String getPreferencesName(Context context) {
        // The preferences file name comes from a string resource, so load and save always use the
        // same store.
        return context.getString(R.string.q5);
    }

    public void broadcastStatusChange(final Context context) {
        Intent localIntent = new Intent(PremiumStatusManager.premiumChangedAction);
        context.sendBroadcast(localIntent);
    }

    /**
     * Waits on a new thread so the caller is never blocked. The loop sleeps 1000 ms while the
     * processor is null and less than 20 * 250 = 5000 ms has passed, which gives about five
     * checks. If the processor is still null after that, it returns without restoring.
     */
    public void restorePurchases(final Context context) {
        final PremiumStatusManager instance = this;
        final Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                while (billingProcessor == null && System.currentTimeMillis() - startTime < (20 * 250)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (billingProcessor == null) {
                    return;
                }

                // Checks again under the monitor, because release may have set the field to null
                // after the polling loop ended; an uninitialized processor is skipped as well.
                synchronized(instance.getMonitor()) {
                    if (billingProcessor == null || !billingProcessor.isInitialized()) {
                        return;
                    }
                    Log.d("AutoDoNotDisturb", "Purchase history restored");
                    PremiumStatusManager.this.restorePurchaseState(context);
                }
            }
        };

        Thread thread = new Thread(checkRunnable);
        thread.start();
    }

    /**
     * Calls initBilling when the processor is missing, not initialized or not connected, then
     * returns whatever the field holds afterwards.
     */
    public BillingProcessor getBillingProcessor(final Context context) {
        if (this.billingProcessor == null || !this.billingProcessor.isInitialized() || !this.billingProcessor.isConnected()) {
            this.initBilling(context, false);
        }
        return this.billingProcessor;
    }

    public Object getMonitor() {
        return monitor;
    }

    public String getPremiumPriceAnnual() {
        return this.premiumPriceAnnual;
    }

    public String getPremiumPrice() {
        return this.premiumPrice;
    }

    public String getPremiumPriceOtp() {
        return this.premiumPriceOtp;
    }

    public String getPremiumPriceSub() {
        return this.premiumPriceSub;
    }

    public Date getPurchaseDate() {
        return this.purchaseDate;
    }

    /**
     * Never returns null, so callers can compare the result without a null check.
     */
    public PurchaseState getPurchaseState() {
        if (this.purchaseState == null) return PurchaseState.SubscriptionExpired;
        return this.purchaseState;
    }

    /**
     * Requires a non-null billingProcessor; both shown callers reach it only once a processor
     * exists. When no SKU is owned, the flag becomes false and the stored date, state and renewal
     * fields keep their earlier values.
     */
    public void restorePurchaseState(final Context context) {
        String foundSku = "";
        boolean foundSkuSub = false;
        boolean premiumStatus = false;
        for (String sku : allSkus) {
            // In allSkus order (premium, premium_otp, premium_annual), probing stops at the first
            // SKU found. So the monthly subscription wins over the one-time purchase, and the
            // one-time purchase wins over the annual one. Subscription SKUs are checked with
            // isSubscribed, everything else with isPurchased.
            if (!premiumStatus && (sku.equals(PremiumStatusManager.skuPremium) || sku.equals(PremiumStatusManager.skuPremiumAnnual))) {
                premiumStatus = this.billingProcessor.isSubscribed(sku);
                if (premiumStatus) {
                    foundSku = sku;
                    foundSkuSub = true;
                }
            } else if (!premiumStatus)
            {
                //look for a one time purchase
                premiumStatus = this.billingProcessor.isPurchased(sku);
                if(premiumStatus) {
                    foundSku = sku;
                }
            }
        }

        this.setPremiumStatus(context, premiumStatus);

        // Example: if only premium_annual is subscribed, foundSkuSub is true and its subscription
        // info supplies the date, state and auto-renew flag; if only premium_otp is owned, the
        // else branch reads its purchase info.
        if (!foundSku.equals("")) {
            if (foundSkuSub) {
                PurchaseInfo purchase = this.billingProcessor.getSubscriptionPurchaseInfo(foundSku);

                if (purchase != null && this.billingProcessor.isValidPurchaseInfo(purchase)) {
                    PurchaseData details = purchase.purchaseData;
                    // Persists the renewal flag, purchase time and state of the valid purchase so
                    // they survive a restart without billing.
                    this.subAutoRenewing = details.autoRenewing;
                    this.purchaseDate = details.purchaseTime;
                    this.purchaseState = details.purchaseState;
                    this.save();
                } else {
                    //sub expired or no longer exists
                    this.setPremiumStatus(context, false);
                    this.save();
                }
            } else {
                // premium_otp is the only SKU in allSkus probed with isPurchased, so this lookup
                // can use it directly rather than foundSku.
                PurchaseInfo purchase = this.billingProcessor.getPurchaseInfo(PremiumStatusManager.skuPremiumOtp);
                if (purchase != null && this.billingProcessor.isValidPurchaseInfo(purchase)) {
                    PurchaseData details = purchase.purchaseData;
                    // A one-time purchase never renews, so any renewal flag left by an earlier
                    // subscription is cleared.
                    this.subAutoRenewing = false;
                    this.purchaseDate = details.purchaseTime;
                    this.purchaseState = details.purchaseState;
                    this.save();
                } else {
                    this.setPremiumStatus(context, false);
                    this.save();
                }
            }
        }

    }

    /**
     * Synchronized on this, like release, so building a processor and releasing one never
     * interleave.
     */
    public synchronized void initBilling(final Context context, boolean force) {
        // A new processor is built only when there is none or isConnected() returns false; an
        // existing one failing isConnected() is released first.
        if (this.billingProcessor == null || !this.billingProcessor.isConnected()) {
            if (this.billingProcessor != null && !this.billingProcessor.isConnected()) {
                this.billingProcessor.release();
            }

            Log.i("AutoDoNotDisturb", "Initializing billing processor component");
            // The second argument is a String built from the four DataTables tables combined by
            // interleave; a new BillingListener bound to this manager and context receives every
            // billing callback.
            this.billingProcessor = BillingProcessor.newBillingProcessor(context, new String(DataTables.interleave(DataTables.getTableB(), DataTables.getTableD(), DataTables.getTableC(), DataTables.getTableA())), new BillingListener(this, context));
            // isBillingReady stays false until the listener's onBillingInitialized runs after this
            // call.
            this.billingProcessor.initialize();
        }
    }

    /**
     * Requires both a live processor reference and the flag set by onBillingInitialized.
     */
    public boolean isBillingReady() {
        return this.billingProcessor != null && this.billingReady;
    }

    /**
     * @return True once the billing service is ready, so the purchase state is known: the free
     * limits are not enforced before that on a user whose purchases are not yet restored
     */
    public boolean hasActiveSubscription() {
        return isBillingReady();
    }

    /**
     * Written by BillingListener under the monitor; it has package access so the inner listener
     * can set it directly.
     */
    boolean billingReady = false;

    /**
     * A bought purchase grants access first; otherwise ProfileStore decides, for example through a
     * trial unlock.
     */
    public boolean hasPremiumAccess(final Context context) {
        return this.premiumStatus || ProfileStore.getInstance(context).isPremiumUnlocked(context);
    }

    /**
     * Holds its own manager and context references, so every callback and nested helper reaches
     * state through them rather than through the singleton.
     */
    class BillingListener implements BillingProcessor.IBillingHandler {

        final Context context;
        final PremiumStatusManager manager;

        BillingListener(final PremiumStatusManager manager, final Context context) {
            this.manager = manager;
            this.context = context;
        }

        @Override
        public void onPurchaseHistoryRestored() {
            // A restore signalled by the billing library goes through the same delayed,
            // monitor-guarded path as any other restore.
            this.manager.restorePurchases(this.context);
        }

        @Override
        public void onBillingInitialized() {
            synchronized(this.manager.getMonitor()) {
                this.manager.billingReady = true;

                // billingReady was just set, so this returns only when the processor reference is
                // null.
                if (!this.manager.isBillingReady()) return;
                // Runs on its own thread so the billing callback returns at once; it feeds
                // DetailsCallback, which feeds PurchaseRestoreCallback.
                class RestoreRunnable implements Runnable {

                    final BillingListener listener;

                    RestoreRunnable(final BillingListener listener) {
                        this.listener = listener;
                    }

                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        // Uses the same wait as restorePurchases: roughly five one-second sleeps,
                        // at most 5000 ms, while the processor is null.
                        while (this.listener.manager.billingProcessor == null && System.currentTimeMillis() - startTime < (20 * 250)) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        synchronized(this.listener.manager.getMonitor()) {
                            if (this.listener.manager.billingProcessor != null) {

                                // Only the one-time product's details are requested; subscription
                                // listings are not fetched here.
                                ArrayList<String> skuList = new ArrayList<>(Arrays.asList(PremiumStatusManager.skuPremiumOtp));
                                this.listener.manager.billingProcessor.getPurchaseListingDetailsAsync(skuList, new DetailsCallback(this));
                            }
                        }
                    }

                    class DetailsCallback implements BillingProcessor.ISkuDetailsResponseListener {

                        final RestoreRunnable runnable;

                        DetailsCallback(final RestoreRunnable r) {
                            this.runnable = r;
                        }

                        @Override
                        public void onSkuDetailsError(String error) {
                            Log.e("AutoDoNotDisturb", "Failed to find details of premium purchase options!");
                            Log.e("AutoDoNotDisturb", error);
                        }

                        @Override
                        public void onSkuDetailsResponse(@Nullable List<SkuDetails> products) {
                            // A null list means no product details arrived, so prices and
                            // purchases are left as they are.
                            if (products == null) {
                                Log.e("AutoDoNotDisturb", "Failed to find details of premium purchase options!");
                                return;
                            }

                            SkuDetails premiumOtpDetails = null;
                            for (SkuDetails det : products) {
                                Log.i("AutoDoNotDisturb", "Received info about product ID: " + det.productId);
                                Log.i("AutoDoNotDisturb", det.toString());

                                // Subscription IDs are skipped, and any other ID is logged as
                                // unrecognised.
                                if (det.productId.equals(PremiumStatusManager.skuPremium) || det.productId.equals(PremiumStatusManager.skuPremiumAnnual)) {
                                    //ignore now
                                } else if (det.productId.equals(PremiumStatusManager.skuPremiumOtp)) {
                                    premiumOtpDetails = det;
                                } else {
                                    Log.e("AutoDoNotDisturb", "Unrecognized product ID returned: " + det.productId);
                                }
                            }

                            // Prices are updated, and owned purchases loaded, only when the
                            // one-time details arrived and a processor still exists.
                            if (premiumOtpDetails != null && runnable.listener.manager.billingProcessor != null) {
                                String otpPrice = premiumOtpDetails.priceText;
                                // Subscription and annual texts are filled by formatting "Not
                                // available" into their resources, and the one-time price text is
                                // formatted into m3.
                                String subPrice = runnable.listener.context.getString(R.string.n3, "Not available");
                                String otpPriceWSub = runnable.listener.context.getString(R.string.m3, otpPrice);
                                String annualPrice = runnable.listener.context.getString(R.string.k3, "Not available");

                                // The formatted one-time text serves as both the combined price
                                // and the one-time price, so those two fields end up equal.
                                runnable.listener.manager.updatePrices(runnable.listener.context, otpPriceWSub, subPrice, otpPriceWSub, annualPrice);

                                // Once owned purchases load, PurchaseRestoreCallback calls
                                // restorePurchases, which ends in restorePurchaseState.
                                runnable.listener.manager.billingProcessor.loadOwnedPurchasesFromGoogleAsync(new PurchaseRestoreCallback(this));
                            } else {
                                Log.e("AutoDoNotDisturb", "Failed to find details of premium product!");
                                Log.e("AutoDoNotDisturb", "Prem OTP details: ");
                                Log.e("AutoDoNotDisturb", premiumOtpDetails + "");
                            }
                        }

                        class PurchaseRestoreCallback implements BillingProcessor.IPurchasesResponseListener {

                            final DetailsCallback detailsCallback;

                            PurchaseRestoreCallback(final DetailsCallback c) {
                                this.detailsCallback = c;
                            }

                            @Override
                            public void onPurchasesError() {
                                Log.e("AutoDoNotDisturb", "Purchase history restore error");
                            }

                            @Override
                            public void onPurchasesSuccess() {
                                // Goes back through restorePurchases, so the restore waits for a
                                // processor and runs under the monitor.
                                this.detailsCallback.runnable.listener.manager.restorePurchases(this.detailsCallback.runnable.listener.context);
                            }
                        }
                    }
                }

                Thread thread = new Thread(new RestoreRunnable(this));
                thread.start();
            }
        }

        @Override
        public void onProductPurchased(String productId, PurchaseInfo details) {
            // Purchases whose product ID is not in allSkus are ignored.
            if (allSkus.contains(productId)) {
                //premium bought
                this.manager.restorePurchaseState(this.context);
                if (this.manager.hasPremiumAccess(this.context)) {
                    Toast.makeText(this.context, this.context.getString(R.string.p3), Toast.LENGTH_LONG).show();
                }

                // RestoreCallback.onPurchasesSuccess calls restorePurchases again, giving a second restore pass
                // after the purchase.
                this.manager.billingProcessor.loadOwnedPurchasesFromGoogleAsync(new RestoreCallback(this));
            }
        }

        /**
         * Billing errors are not acted on; the stored status and prices keep their last values.
         */
        @Override
        public void onBillingError(int errorCode, Throwable error) {

        }


        /**
         * Behaves like PurchaseRestoreCallback but is bound directly to the listener.
         */
        class RestoreCallback implements BillingProcessor.IPurchasesResponseListener {

            final BillingListener listener;

            RestoreCallback(final BillingListener l) {
                this.listener = l;
            }

            @Override
            public void onPurchasesError() {
                Log.e("AutoDoNotDisturb", "Purchase history restore error");
            }

            @Override
            public void onPurchasesSuccess() {
                // Triggers the second restore after a purchase, through the same waiting and
                // monitor-guarded path.
                this.listener.manager.restorePurchases(this.listener.context);
            }
        }


    }

}
