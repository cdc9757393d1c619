// Stand-in for the anjlab in-app billing library's BillingProcessor with IBillingHandler,
// IPurchasesResponseListener and ISkuDetailsResponseListener. It answers as a store that is ready and
// where nothing is owned: initialize reports onBillingInitialized and from then on it is connected,
// loading purchases succeeds with nothing new, a listing finds no products (none are set up on this
// host), purchase and subscribe fail (there is no store to pay in). Nothing is owned unless a test
// says so through addOwnedPurchaseForTests. isValidPurchaseInfo checks the purchase's SHA1withRSA
// signature against the Base64 licence key the app passes; a key that does not decode refuses all.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    /** Where addOwnedPurchaseForTests records purchases (per app, like the library's own cache). */
    private static final String OWNED_PURCHASES = "com.anjlab.android.iab.v3.owned";
    private static final String MANAGED = "inapp.";
    private static final String SUBSCRIPTION = "subs.";

    private final Context context;
    private final String licenseKey;
    private final IBillingHandler handler;
    private boolean connected;

    private BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.licenseKey = licenseKey;
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(context, licenseKey, handler);
    }

    /** Connects: the handler hears onBillingInitialized, on the main thread. */
    public void initialize() {
        post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (handler != null) {
                    handler.onBillingInitialized();
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInitialized() {
        return connected;
    }

    public void release() {
        // Only clears the flag, while the library also ends its connection to Google Play billing.
        connected = false;
    }

    public boolean isPurchased(String productId) {
        return owned(MANAGED, productId) != null;
    }

    public boolean isSubscribed(String productId) {
        return owned(SUBSCRIPTION, productId) != null;
    }

    public PurchaseInfo getPurchaseInfo(String productId) {
        return owned(MANAGED, productId);
    }

    public PurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        return owned(SUBSCRIPTION, productId);
    }

    /** True only when the purchase JSON carries a valid signature made with the licence key's pair. */
    public boolean isValidPurchaseInfo(PurchaseInfo purchaseInfo) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseInfo.responseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchaseInfo.signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** The owned purchases are those already held: success when connected, else an error, on the main thread. */
    public void loadOwnedPurchasesFromGoogleAsync(final IPurchasesResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (connected) {
                    listener.onPurchasesSuccess();
                } else {
                    listener.onPurchasesError();
                }
            }
        });
    }

    /** No products are set up on this host: the listener hears an empty list, on the main thread. */
    public void getPurchaseListingDetailsAsync(ArrayList<String> productIdList,
                                               final ISkuDetailsResponseListener listener) {
        // productIdList is never read: the library asks the store about those ids, but this stub
        // answers every request with the same empty list.
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSkuDetailsResponse(new ArrayList<SkuDetails>());
                }
            }
        });
    }

    /** No store to open a purchase flow in: fails. */
    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    /** No store to open a subscription flow in: fails. */
    public boolean subscribe(Activity activity, String productId) {
        return false;
    }

    /**
     * For tests only: the app never calls this. Records productId as owned (a subscription when
     * subscription is true) with the given purchase, as the store's purchase history would; from
     * then on every BillingProcessor of this app answers isPurchased/isSubscribed true and returns
     * the purchase. isValidPurchaseInfo still checks its signature.
     */
    public void addOwnedPurchaseForTests(String productId, boolean subscription, PurchaseInfo purchase) {
        String key = (subscription ? SUBSCRIPTION : MANAGED) + productId;
        ownedPurchases().edit()
                .putString(key + ".data", purchase.responseData)
                .putString(key + ".signature", purchase.signature)
                .commit();
    }

    private PurchaseInfo owned(String type, String productId) {
        SharedPreferences owned = ownedPurchases();
        String data = owned.getString(type + productId + ".data", null);
        if (data == null) {
            return null;
        }
        return new PurchaseInfo(data, owned.getString(type + productId + ".signature", null));
    }

    private SharedPreferences ownedPurchases() {
        return context.getSharedPreferences(OWNED_PURCHASES, Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
