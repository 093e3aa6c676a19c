/*
 * Runs the VPN app's single screen, wiring a log manager, a device-info manager and a tunnel
 * manager to buttons, a country spinner and ad banners. Connection progress arrives as local
 * broadcasts, and each receiver moves the screen into one of the UIState_ layouts, which also
 * record `currentUIState`. When device info arrives, the country list is rebuilt and banners for
 * the chosen ad provider are created. Connecting needs the VPN permission first, and may show a
 * rewarded ad before a new config is loaded for the country picked in `selectedCountry`. A
 * 10-second handler loop keeps the extend button in step with the tunnel's expiration.
 */
package online.norrano.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wireguard.android.backend.GoBackend
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random
import online.norrano.android.backend.RetrofitClient
import online.norrano.android.backend.RokiTunnelManager

/**
 * Holds all screen state. Only the UIState_ methods write `currentUIState`, and
 * `toggleVPNConnection` reads it to decide whether a tap retries device info or connects.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    /**
     * Obtained as a singleton in onCreate, and driven by connect, disconnect and extend calls from
     * this screen.
     */
    private lateinit var tunnelManager: RokiTunnelManager;
    private lateinit var wireguardConnectButton: Button;
    private lateinit var wireguardExtendButton: Button;
    private lateinit var versionTextView: TextView;
    private lateinit var connectionTextView: TextView;
    private lateinit var connectionCounterTextView: TextView;
    private lateinit var errorTextView: TextView;
    /**
     * Shows the device's own country from device info. It is filled only in `UIState_Disconnected`
     * and cleared when that info or its country string resource is missing.
     */
    private lateinit var fromConnection: TextView;

    /**
     * Visible only in the connected layout, while `connectionSelection` (the country picker area)
     * is visible only in the disconnected layout.
     */
    private lateinit var connectionDetails: ConstraintLayout;
    private lateinit var connectionSelection: ConstraintLayout;

    private lateinit var wireguardLogManager:WireguardLogManager;
    private lateinit var deviceInfoManager: DeviceInfoManager;
    private lateinit var spnCountry: Spinner;
    private lateinit var adapterCountries:ArrayAdapter<String>;
    /**
     * Pairs a spinner label with a server location id. The id in `second` is what `loadNewConfig`
     * receives, and the id 0 belongs to the "all" entry.
     */
    private lateinit var selectedCountry: Pair<String,Int>;

    /**
     * The two banner containers and the four banner views below are assigned only when device info
     * enables ads, so `adsUpdate` checks `isInitialized` before touching them.
     */
    private lateinit var adViewTop: ConstraintLayout;
    private lateinit var adViewBottom: ConstraintLayout;
    private lateinit var bannerYandexViewTop: BannerAdView;
    private lateinit var bannerYandexViewBottom: BannerAdView;
    private lateinit var bannerGoogleAdViewTop: com.google.android.gms.ads.AdView;
    private lateinit var bannerGoogleAdViewBottom: com.google.android.gms.ads.AdView;
    private var interstitialAd: com.yandex.mobile.ads.interstitial.InterstitialAd? = null;
    /**
     * Null while no rewarded ad is loaded, and reset to null once a shown ad is dismissed.
     */
    private var rewardedAd: RewardedAd? = null;

    private var currentUIState: UIConnectionState = UIConnectionState.INITIALISING;
    private var loadRewardAdsTimeout = 0;
    /**
     * Replaced in onCreate, before any ad is requested, since ads load only after device info
     * arrives.
     */
    private var adUnitId:String = "ca-app-pub-3940256099942544/6300978111";
    private var rewardedAdUnitId:String = "ca-app-pub-3940256099942544/5224354917";
    private val LAST_SHOWN_NEWYEAR = "last_shown_newyear"

    private lateinit var appSettings: AppSettings

    /**
     * Main-looper handler that carries the repeating expiration check. onDestroy removes all of
     * its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val NEXT_SHOWN_PROMOTION = "last_shown_promotion"

    /**
     * Backing list for the spinner. The adapter is built from these labels in the same order, so a
     * spinner position indexes straight into this list. Index 0 is always the "all" entry with
     * location 0.
     */
    private val dropdownCountries = mutableListOf<Pair<String,Int>>();

    private val newConfigReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getStringExtra("connectedCountry");
        }
    };


    /**
     * Re-evaluates the extend button right after an extension is reported.
     */
    private val extendConfigReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            expirationUpdate();
        }
    };


    /**
     * Only the exact state "UP" counts as connected. Any other value, a missing extra or a null
     * intent shows the disconnected layout.
     */
    private val tunnelStateChange = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getStringExtra("state")
            if (state == "UP") {
                UIState_Connected()
            } else {
                UIState_Disconnected();
            }
        }
    };

    /**
     * Every error is logged, but the layout is reset and the message shown only when the tunnel
     * reports "DOWN". Otherwise the screen keeps its current state.
     */
    private val tunnelConnectionError = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getStringExtra("state")
            val errormessage = intent?.getStringExtra("errormessage") ?: "Tunnel Connection Error";
            wireguardLogManager.logError(errormessage)
            if (state == "DOWN") {
                UIState_Disconnected();
                errorTextView.text = getString(R.string.error_100);
            }
        }
    };


    /**
     * Tears the tunnel down before showing the disconnected layout, so a config that failed to
     * load does not leave a connection half set up.
     */
    private val loadConfigError = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val errormessage = intent?.getStringExtra("errormessage") ?: "Load config error";
            wireguardLogManager.logError(errormessage)
            tunnelManager.disconnectVPN();
            UIState_Disconnected();
            errorTextView.text = getString(R.string.error_loadconfig);
        }
    };

    private val noServerAvailableError = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val errormessage = intent?.getStringExtra("errormessage") ?: "No Server Available";
            wireguardLogManager.logError(errormessage);
            UIState_Disconnected();
            errorTextView.text = getString(R.string.error_noserveravailable);
        }
    };

    /**
     * `minutes` is null for a null intent and 0 when the extra is absent, and both blank the
     * counter. For example, 5 is formatted into the `disconnectcount` string.
     */
    private val updateDisconnectionCounter = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val minutes = intent?.getLongExtra("minutes",0L);
            if (minutes != null && minutes > 0L) {
                val formatString = getString(R.string.disconnectcount);
                connectionCounterTextView.text = String.format(formatString,minutes);
            } else {
                connectionCounterTextView.text = "";
            }
        }
    };

    /**
     * Rebuilds the country list from fresh device info, sets up banners for the chosen ad
     * provider, and after 6 seconds leaves the initializing layout.
     */
    private val deviceInfoReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null) {
                val deviceInfo:DeviceInfoResponse? = deviceInfoManager.getDeviceInfo();
                // Clearing and re-adding the "all" entry keeps repeated broadcasts from piling up
                // duplicate entries, and keeps index 0 fixed.
                dropdownCountries.clear();
                dropdownCountries.add(Pair("\uD83C\uDF0D " + getString(R.string.languageAll),0));
                if (deviceInfo != null) {
                    for (location in deviceInfo.locations) {
                        print(location.countryCode);
                        // The country name comes from a string resource named after the
                        // lower-cased code, e.g. "SE" looks up `country_se`. Locations with no
                        // such resource are left out of the spinner, so their server ids cannot be
                        // selected.
                        val resID = resources.getIdentifier("country_" + location.countryCode.lowercase(), "string", packageName)
                        if (resID > 0) {
                            dropdownCountries.add(Pair(emojiFlag(location.countryCode)+" "+getString(resID),location.serverLocation));
                        }
                    }
                }
                // Only the labels go to the adapter, and the selection listener maps the position
                // back to the full pair.
                val dropdownCountries_List = dropdownCountries.map { it.first }
                // Use ArrayAdapter to bind the data to the Spinner
                adapterCountries = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, dropdownCountries_List)
                spnCountry.adapter = adapterCountries
                if (deviceInfo != null) {
                    // Provider 1 selects the AdMob banners plus the rewarded ad, and provider 2
                    // selects the Yandex banners. Any other provider, or `showAds` false, creates
                    // no banners and no rewarded ad.
                    if (deviceInfo.adsProvider == 1  && deviceInfo.showAds) {
                        MobileAds.initialize(context);
                        bannerGoogleAdViewTop = com.google.android.gms.ads.AdView(context)
                        bannerGoogleAdViewTop.adSize = com.google.android.gms.ads.AdSize.BANNER
                        bannerGoogleAdViewTop.adUnitId = adUnitId
                        // The container is looked up here instead of in onCreate, so `adViewTop`
                        // and `adViewBottom` are set only on the paths that show ads.
                        adViewTop =  findViewById<ConstraintLayout>(R.id.adViewTop);
                        adViewTop.addView(bannerGoogleAdViewTop)
                        adViewTop.forceLayout();
                        bannerGoogleAdViewTop.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
                        bannerGoogleAdViewBottom = com.google.android.gms.ads.AdView(context)
                        bannerGoogleAdViewBottom.adSize = com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
                        bannerGoogleAdViewBottom.adUnitId = adUnitId
                        adViewBottom =  findViewById<ConstraintLayout>(R.id.adViewBottom);
                        adViewBottom.addView(bannerGoogleAdViewBottom)
                        adViewBottom.forceLayout();
                        bannerGoogleAdViewBottom.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())

                        // Only this provider loads a rewarded ad. With Yandex,
                        // `toggleVPNConnection` marks the tunnel rewarded directly.
                        loadNewRewardAds();

                    } else if (deviceInfo.adsProvider == 2  && deviceInfo.showAds) {
                        // The Yandex banners are built inside the initialization callback, so they
                        // do not exist until the SDK reports completion. Until then, `adsUpdate`
                        // skips them through its `isInitialized` check.
                        com.yandex.mobile.ads.common.MobileAds.initialize(context, object : com.yandex.mobile.ads.common.InitializationListener {
                            override fun onInitializationCompleted() {
                                print("SDK initialized")
                                bannerYandexViewTop =  BannerAdView(context);
                                adViewTop =  findViewById<ConstraintLayout>(R.id.adViewTop);
                                // The banner gets the screen width in pixels and a height of 90.
                                // The bottom banner gets 250, matching the larger AdMob rectangle.
                                bannerYandexViewTop.setAdSize(BannerAdSize.inlineSize(context, resources.displayMetrics.widthPixels, 90))
                                bannerYandexViewTop.adUnitId = deviceInfo.adUnitId_BannerSmall;
                                adViewTop.addView(bannerYandexViewTop);
                                adViewTop.forceLayout();

                                bannerYandexViewTop.loadAd(com.yandex.mobile.ads.common.AdRequest.Builder().build())

                                bannerYandexViewBottom =  BannerAdView(context);
                                adViewBottom =  findViewById<ConstraintLayout>(R.id.adViewBottom);
                                bannerYandexViewBottom.setAdSize(BannerAdSize.inlineSize(context, resources.displayMetrics.widthPixels, 250))
                                bannerYandexViewBottom.adUnitId = deviceInfo.adUnitId_BannerLarge;
                                adViewBottom.addView(bannerYandexViewBottom);
                                adViewBottom.forceLayout();

                                bannerYandexViewBottom.loadAd(com.yandex.mobile.ads.common.AdRequest.Builder().build())
                            }
                        });
                    }
                }
            }
            // The delay runs whether or not device info or a context was present. When it fires,
            // `UIState_Disconnected` re-reads device info to fill the "from" text.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                UIState_Disconnected();
            }, 6000) // 6000 milliseconds = 6 seconds
        }
    };

    /**
     * Switches to the no-network layout. Its enabled button lets a tap request device info again.
     */
    private val networkError = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            UIState_NONETWORK();
        }
    };



    /**
     * The steps run in this order: settings, managers, a forced disconnect, receiver registration,
     * view binding, the initializing layout, the expiration loop, one optional dialog and, last,
     * the device-info request. Receivers are registered before `setContentView`, so they rely on
     * the views being bound by the time a broadcast is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Load settings file
        preferencesManager = PreferencesManager(this);
        // `preferencesManager` is declared further down as lateinit. It must be assigned here
        // before settings are loaded, and before any later save such as the one in onDestroy.
        appSettings = preferencesManager.loadSettings();

        // The API base URL can be overridden through a JVM system property, with a fixed default
        // when the property is absent.
        RetrofitClient.setBaseUrl(System.getProperty("norrano.api.base.url") ?: "https://api.vpnservice.example/");

        adUnitId = "YOUR_ADMOB_BANNER_AD_UNIT_ID"
        rewardedAdUnitId = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";

        wireguardLogManager = WireguardLogManager.getInstance(this);
        // The same version string, from `getAppVersion`, is passed to the log, device-info and
        // tunnel managers. Only the log manager gets the "Android - " prefix.
        wireguardLogManager.setAppVersion("Android - "+getAppVersion(this));

        wireguardLogManager.logMessage("App is starting up")
        deviceInfoManager = DeviceInfoManager.getInstance(this);
        deviceInfoManager.setAppVersion(getAppVersion(this));
        deviceInfoManager.setPlatform("Android");

        // The disconnect below brings the tunnel down before the receivers are registered, so the
        // screen starts from a known disconnected tunnel.
        tunnelManager = RokiTunnelManager.getInstance(this);
        tunnelManager.setAppVersion(getAppVersion(this));
        // Disconnect if already connected.
        tunnelManager.disconnectVPN();

        // Each action string must match its sender exactly, including the mixed-case
        // "Extend_CONFIG_BROADCAST" and the spelling "VPN_MINUTES_UNTIL_DISCONENCT".
        LocalBroadcastManager.getInstance(this).registerReceiver(newConfigReceiver, IntentFilter("NEW_CONFIG_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(extendConfigReceiver, IntentFilter("Extend_CONFIG_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tunnelStateChange, IntentFilter("TUNNEL_STATE_CHANGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tunnelConnectionError, IntentFilter("VPN_CONNECTION_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loadConfigError, IntentFilter("VPN_LOADCONFIG_ISSUE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(noServerAvailableError, IntentFilter("VPN_NOSERVERAVAILABLE_ISSUE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateDisconnectionCounter, IntentFilter("VPN_MINUTES_UNTIL_DISCONENCT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceInfoReceived, IntentFilter("DEVICE_INFO_RECEIVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(networkError, IntentFilter("NO_NETWORK"));

        setContentView(R.layout.activity_main);

        this.wireguardConnectButton = findViewById<Button>(R.id.btnWireguard);
        this.wireguardExtendButton = findViewById<Button>(R.id.btnExtendConnection);
        this.versionTextView = findViewById<TextView>(R.id.tvVersion);
        this.connectionTextView = findViewById<TextView>(R.id.tvConnection);
        this.connectionCounterTextView = findViewById<TextView>(R.id.tvConnectionCounter);
        this.errorTextView = findViewById<TextView>(R.id.tvError);
        this.fromConnection = findViewById<TextView>(R.id.tvFromLocation);
        this.connectionDetails = findViewById<ConstraintLayout>(R.id.connectionDetails);
        this.connectionSelection = findViewById<ConstraintLayout>(R.id.connectionSelection);

        // Setup buttons actions
        wireguardConnectButton.setOnClickListener {
            toggleVPNConnection();
        }

        wireguardExtendButton.setOnClickListener {
            tunnelManager.extendConfig();
        }

        spnCountry = findViewById(R.id.spnCountry)
        // Seeding the list with only the "all" entry gives the spinner a valid selection before
        // device info arrives, so `selectedCountry` starts at location 0.
        dropdownCountries.add(Pair("\uD83C\uDF0D " + getString(R.string.languageAll),0));
        selectedCountry = dropdownCountries.get(0);
        val dropdownCountries_List = dropdownCountries.map { it.first }
        // Use ArrayAdapter to bind the data to the Spinner
        adapterCountries = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dropdownCountries_List)
        spnCountry.adapter = adapterCountries
        // The spinner position indexes `dropdownCountries`, which the device-info receiver refills
        // in the same order as the adapter it installs.
        spnCountry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Handle item selection
                val selectedItem = dropdownCountries[position];
                selectedCountry = selectedItem;
                println("Selected Item: $selectedItem");
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Handle no item selected
                selectedCountry = dropdownCountries.get(0);
            }
        }

        // Update the UI
        UIState_Initializing();

        // Periodically check the connection expiration
        handler.postDelayed(object : Runnable {
            // The check first runs 10 seconds after onCreate and then re-posts itself every 10
            // seconds, until onDestroy clears the handler.
            override fun run() {
                expirationUpdate();
                // Re-post the handler to run again after the interval
                handler.postDelayed(this, 10000) // 10000 milliseconds = 10 seconds
            }
        }, 10000)

        // Update the version number to UI
        versionTextView.text = getAppVersion(this);

        // At most one dialog is shown per launch. On the new-year days the promotion check is not
        // called at all, so its schedule does not advance then.
        if (showNewyearMessage()) {
            val title = getString(R.string.newyearMessageTitle);
            val message = this.getString(R.string.newyearMessage);
            ShowMessageDialog(title,message);
        } else if (showPromotionMessage()) {
            val title = getString(R.string.promotionMessageTitle);
            val message = this.getString(R.string.promotionMessage);
            ShowMessageDialog(title,message);
        }

        wireguardLogManager.logMessage("App is initiated and ready")
        // The button stays disabled in the initializing layout until a receiver moves the screen
        // on, either through the device-info receiver's delayed switch or through the no-network
        // state.
        deviceInfoManager.requestDeviceInfo()
    }

    /**
     * Reloads the banners on every resume. The first resume comes before device info, so
     * `adsUpdate` finds no banners and does nothing.
     */
    override fun onResume() {
        super.onResume();
        print("Activity resumed")
        adsUpdate()
    }
    /**
     * Each receiver registered in onCreate is unregistered here before the superclass call.
     */
    override fun onDestroy() {
        // Save settings when the activity is destroyed
        // Settings are saved again here, in addition to the saves in the message checks.
        preferencesManager.saveSettings(appSettings);
        // Passing null removes every pending callback, which stops the repeating expiration check.
        handler.removeCallbacksAndMessages(null);
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(newConfigReceiver);
        broadcastManager.unregisterReceiver(extendConfigReceiver);
        broadcastManager.unregisterReceiver(tunnelStateChange);
        broadcastManager.unregisterReceiver(tunnelConnectionError);
        broadcastManager.unregisterReceiver(loadConfigError);
        broadcastManager.unregisterReceiver(noServerAvailableError);
        broadcastManager.unregisterReceiver(updateDisconnectionCounter);
        broadcastManager.unregisterReceiver(deviceInfoReceived);
        broadcastManager.unregisterReceiver(networkError);
        super.onDestroy();
    }

    /**
     * Sets the tunnel manager's rewarded flag to match the outcome. A failed load sets it true and
     * logs the error, so a connect is not left waiting on an ad that never arrived. A successful
     * load sets it false until the ad's reward callback sets it again.
     */
    private fun loadNewRewardAds() {
        val adRequest = AdRequest.Builder().build();
        loadRewardAdsTimeout = 0;
        RewardedAd.load(
            this,
            rewardedAdUnitId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    tunnelManager.setRewarded(true);
                    wireguardLogManager.logError("Load RewardAd error: " + adError.message);
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    tunnelManager.setRewarded(false);
                }
            }
        )
    }

    /**
     * The initializing layout hides both panels and the extend button, and disables the main
     * button. It is shown from onCreate until device info or a network error arrives.
     */
    private fun UIState_Initializing() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnInitializing);
        wireguardConnectButton.isEnabled=false;
        errorTextView.text = "";
        connectionTextView.text = "";
        connectionCounterTextView.text = "";
        fromConnection.text = "";
        connectionSelection.visibility = View.INVISIBLE;
        connectionDetails.visibility = View.INVISIBLE;
        wireguardExtendButton.visibility = View.INVISIBLE;
        // Update current status
        currentUIState = UIConnectionState.INITIALISING;
    }

    /**
     * Unlike the initializing layout, this one leaves the selection and details panels as they
     * are.
     */
    private fun UIState_InitAds() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnInitializing);
        wireguardConnectButton.isEnabled=false;
        errorTextView.text = "";
        connectionTextView.text = "";
        connectionCounterTextView.text = "";
        wireguardExtendButton.visibility = View.INVISIBLE;
        // Update current status
        currentUIState = UIConnectionState.INIT_ADS;
    }

    /**
     * Re-enables connecting, shows the country picker and hides the connection details.
     */
    private fun UIState_Disconnected() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnConnect);
        wireguardConnectButton.isEnabled = true;
        errorTextView.text = "";
        connectionTextView.text = "";
        connectionCounterTextView.text = "";

        // Update IP info if any available
        val deviceInfo:DeviceInfoResponse? = deviceInfoManager.getDeviceInfo();
        if (deviceInfo != null) {
            val resID = resources.getIdentifier("country_" + deviceInfo.ipDetails.countryCode.lowercase(), "string", packageName)
            if (resID > 0) {
                // `emojiFlag` upper-cases its input itself, so passing the lower-cased code still
                // yields the right flag.
                fromConnection.text = String.format(getString(R.string.connectionFromText), emojiFlag(deviceInfo.ipDetails.countryCode.lowercase()) + " " + getString(resID));
            } else {
                fromConnection.text = "";
            }
        } else {
            fromConnection.text = "";
        }
        connectionSelection.visibility = View.VISIBLE;
        connectionDetails.visibility = View.INVISIBLE;
        wireguardExtendButton.visibility = View.INVISIBLE;
        // Update current status
        currentUIState = UIConnectionState.DISCONNECTED;
    }

    private fun UIState_Connecting() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnConnecting);
        wireguardConnectButton.isEnabled = false;
        errorTextView.text = "";
        connectionTextView.text = "";
        connectionCounterTextView.text = "";
        connectionSelection.visibility = View.INVISIBLE;
        connectionDetails.visibility = View.INVISIBLE;
        wireguardExtendButton.visibility = View.INVISIBLE;
        // Update current status
        currentUIState = UIConnectionState.CONNECTING;
    }

    /**
     * The country string resource name uses the code exactly as the tunnel manager returns it.
     * With no matching resource, a generic connected text is shown instead.
     */
    private fun UIState_Connected() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnDisconnect);
        wireguardConnectButton.isEnabled = true;
        wireguardExtendButton.visibility = View.INVISIBLE;
        connectionSelection.visibility = View.INVISIBLE;
        connectionDetails.visibility = View.VISIBLE;
        errorTextView.text = ""
        val resID = resources.getIdentifier("country_" + tunnelManager.getConnectedCountryCode(), "string", packageName)
        if (resID > 0) {
            connectionTextView.text = String.format(getString(R.string.connectionCountryText), getString(resID));
        } else {
            connectionTextView.text = getString(R.string.connectionText);
        }
        // Update current status
        currentUIState = UIConnectionState.CONNECTED;
    }

    /**
     * Disables the main button while the tunnel goes down. The connected or disconnected layout
     * follows through `tunnelStateChange`.
     */
    private fun UIState_Disconnecting() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnDisconnecting);
        wireguardConnectButton.isEnabled=false;
        wireguardExtendButton.visibility = View.INVISIBLE;
        connectionSelection.visibility = View.INVISIBLE;
        connectionDetails.visibility = View.INVISIBLE;
        wireguardExtendButton.visibility = View.INVISIBLE;
        errorTextView.text = ""
        connectionCounterTextView.text = ""
        // Update current status
        currentUIState = UIConnectionState.DISCONNECTING;
    }

    /**
     * The button stays enabled here, because `toggleVPNConnection` treats a tap in this state as a
     * retry of the device-info request.
     */
    private fun UIState_NONETWORK() {
        // Update the UI
        wireguardConnectButton.text = getString(R.string.btnNoNetwork);
        wireguardConnectButton.isEnabled = true;
        wireguardExtendButton.visibility = View.INVISIBLE;
        errorTextView.text = getString(R.string.error_nonetwork);
        connectionCounterTextView.text = ""
        // Update current status
        currentUIState = UIConnectionState.NO_NETWORK;
    }

    /**
     * Method to do an expiration check if VPN is connected
     */
    private fun expirationUpdate() {
        // When connected and extendable, the extend button is shown. In every other case it is
        // hidden.
        if (tunnelManager.vpnConnected()) {
            if (tunnelManager.isExtendable()) {
                wireguardExtendButton.visibility = View.VISIBLE;
                return;
            }
        }
        wireguardExtendButton.visibility = View.INVISIBLE;
    }

    private fun adsUpdate() {
        // adsUpdate runs on every resume and reloads the banners that deviceInfoReceived created.
        // The device info can arrive before its broadcast does, so the banners' existence decides.
        if (deviceInfoManager.showYandex() && ::bannerYandexViewTop.isInitialized) {
            bannerYandexViewTop.loadAd(com.yandex.mobile.ads.common.AdRequest.Builder().build())
            bannerYandexViewBottom.loadAd(com.yandex.mobile.ads.common.AdRequest.Builder().build())
        }

        // The bottom banners are created in the same block as the top ones for each provider, so
        // checking the top banner alone is enough before reloading both.
        if (deviceInfoManager.showAdMob() && ::bannerGoogleAdViewTop.isInitialized) {
            bannerGoogleAdViewTop.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
            bannerGoogleAdViewBottom.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
        }
    }

    /**
     * Reads the version name of the installed app
     * @param context Context of the main activity
     * @return String to use for the UI
     */
    fun getAppVersion(context: Context): String {
        return try {
            val pInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            }
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "N/A"
        }
    }

    /**
     * Method used by the WireGuard button to enable/disable WireGuard connection
     */
    private fun toggleVPNConnection() {
        // With no network, a tap only retries the device-info request. A successful retry then
        // leads to the disconnected layout through the device-info receiver.
        if (currentUIState == UIConnectionState.NO_NETWORK) {
            deviceInfoManager.requestDeviceInfo()
        } else {
            if (tunnelManager.vpnConnected()) {
                wireguardLogManager.logMessage("User tapped on VPN Disconnect button")
                UIState_Disconnecting()
                tunnelManager.disconnectVPN();
            } else {
                wireguardLogManager.logMessage("User tapped on VPN Connect button")
                // Check if the VPN permission has already been granted
                val vpnIntent: Intent? = GoBackend.VpnService.prepare(this);

                // If no intent, the permission has already been granted
                if (vpnIntent != null) {
                    // Request VPN permission if needed
                    wireguardLogManager.logMessage("VPN permission not granted - request permission")
                    // Nothing else happens on this tap. The connecting layout and config load wait
                    // for the permission result.
                    resultLauncher.launch(vpnIntent)
                } else {
                    // Update UI to show that the VPN service is connecting
                    UIState_Connecting();

                    // If Admob feature is enabled show Ad before VPN connecting
                    if (deviceInfoManager.showAdMob()) {
                        // `show` returns at once, so the config load below starts while the ad is
                        // still on screen. The rewarded flag set by the reward callback may
                        // therefore change after `loadNewConfig` has been called.
                        try {
                            if (rewardedAd != null) {
                                // The reward callback marks the tunnel manager rewarded. Once the
                                // ad is closed, rewarded or not, it is dropped and a fresh ad
                                // loads for the next connect.
                                rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        rewardedAd = null;
                                        loadNewRewardAds();
                                    }
                                }
                                rewardedAd?.show(this) { rewardItem ->
                                    // Handle the reward.
                                    tunnelManager.setRewarded(true);
                                }
                            } else {
                                // With no ad loaded, the tunnel is marked rewarded so connecting
                                // goes ahead without an ad.
                                tunnelManager.setRewarded(true);
                            }
                        } catch (e: Exception) {
                            wireguardLogManager.logError("Error when ad.show: "+e.message.toString());
                        }
                    }

                    // The Yandex path has no rewarded ad, so the tunnel is always marked rewarded
                    // here.
                    if (deviceInfoManager.showYandex()) {
                        tunnelManager.setRewarded(true);
                    }

                    try {
                        // Location 0, the "all" entry, is passed unchanged. Exceptions are only
                        // logged, and the screen stays in the connecting layout until a broadcast
                        // changes it.
                        tunnelManager.loadNewConfig(selectedCountry.second)
                    } catch (e: Exception) {
                        wireguardLogManager.logError("Error when calling loadNewConfig(): " + e.message.toString())
                    }
                }
            }
        }
    }


    private lateinit var preferencesManager:PreferencesManager

    /**
     * On the very first check, `nextShownTime` is 0, so the next time is set 7 days ahead and
     * nothing is shown. For example, once that time passes, the method returns true and schedules
     * the next time `Random.nextInt(20, 45)` days ahead, which is 20 to 44 days, since the upper
     * bound is exclusive. Each time the schedule moves, it is saved at once.
     */
    private fun showPromotionMessage():Boolean {
        // Show the promotion message once the scheduled time has passed
        val now = Calendar.getInstance().timeInMillis;
        if (now > appSettings.nextShownTime) {

            // Calculate next shown time
            val isFirst:Boolean = (appSettings.nextShownTime.toInt() == 0);
            val nextShownDate:Calendar = Calendar.getInstance().apply {
                add(Calendar.DATE, if (isFirst) {7} else { Random.nextInt(20, 45) });
            }
            appSettings.nextShownTime = nextShownDate.timeInMillis

            preferencesManager.saveSettings(appSettings);

            if (!isFirst) {
                return true
            } else {
                return false
            }
        }
        return false
    }

    /**
     * `Calendar.MONTH` counts from 0, so this matches January 1 to 3. Storing the year in
     * `lastNewyearTime` limits the dialog to one showing per year. For example, on January 2 with
     * a stored year below the current one, it returns true and saves the current year, and every
     * later launch that year returns false.
     */
    private fun showNewyearMessage():Boolean {
        // Say hello to new year :)
        val today = Calendar.getInstance()
        val yearNow = today.get(Calendar.YEAR);
        val datenow = today.get(Calendar.DAY_OF_MONTH);
        val monthnow = today.get(Calendar.MONTH)
        if (monthnow == 0 && (1 <= datenow && datenow < 4)) {
            if (appSettings.lastNewyearTime < yearNow) {
                appSettings.lastNewyearTime = yearNow
                preferencesManager.saveSettings(appSettings);
                return true;
            }
        }
        return false
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * `registerForActivityResult` requires.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            wireguardLogManager.logMessage("VPN permission not granted - permission granted")
            toggleVPNConnection()
        } else {
            wireguardLogManager.logMessage("VPN permission not granted - permission NOT granted")
        }
    }

    private fun openBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
    private fun ShowMessageDialog(title:String,message:String) {
        val builder = AlertDialog.Builder(this);
        builder.setTitle(title)


        val spannableString = SpannableString(message)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Open the link in a browser
                openBrowser("https://www.vpnservice.example")
            }
        }
        var httplinkstart = 0;
        if (message.indexOf("https://") > 0) {
            httplinkstart = message.indexOf("https://");
            spannableString.setSpan(clickableSpan, httplinkstart, message.length, 0)
        }
        builder.setMessage(spannableString)
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.btnClose) { dialog, which ->
            dialog.dismiss();
        }
        val alertDialog = builder.create()
        // The message view exists only once the dialog is showing. Setting the movement method
        // here is what makes the clickable span respond to taps.
        alertDialog.setOnShowListener {
            val textView = alertDialog.findViewById<TextView>(android.R.id.message)
            textView?.movementMethod = LinkMovementMethod.getInstance()
        }
        alertDialog.show()

    }

    // Builds the flag emoji from the two regional indicator symbols of the country code
    private fun emojiFlag(countryCode: String): String {
        // Each letter is shifted from 'A' (0x41) to regional indicator A (0x1F1E6). For example,
        // "se" becomes "SE", 'S' (0x53) maps to 0x1F1F8 and 'E' (0x45) maps to 0x1F1EA. The code
        // needs at least two characters, since `codePointAt` throws on a shorter string.
        val firstLetter = Character.codePointAt(countryCode.uppercase(), 0) - 0x41 + 0x1F1E6;
        val secondLetter = Character.codePointAt(countryCode.uppercase(), 1) - 0x41 + 0x1F1E6;
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }
}
