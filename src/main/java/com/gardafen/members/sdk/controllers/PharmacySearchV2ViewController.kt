/*
 * Runs a pharmacy search screen. A "searchBy" drop-down sets searchType, and that one field steers
 * every later step, including the background task and how its result is handled. Zip and
 * city/state searches start from handleInput or the "pushMapScreen:" selector. Current-location
 * searches go through permission checks, then the last-location fetch, then onLocationReceived,
 * which starts the task. SearchPharmaciesTask posts the parameters to the pharmacy search endpoint
 * and stores any pharmacies it finds. It then opens a map screen, shows the API error, or shows a
 * "No Pharmacies Found" alert.
 */
package com.gardafen.members.sdk.controllers

import android.location.Location
import android.os.AsyncTask
import android.util.Pair
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.children
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.findFieldBy
import com.gardafen.members.sdk.utils.ListViewAction
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.ui.NumberUtils
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Works as a form controller: the base class builds the fields, and this class reacts to the
 * drop-down, input, selector and location callbacks it forwards.
 */
class PharmacySearchV2ViewController : BaseViewController() {
    companion object {
        const val NAME = "PharmacySearchV2ViewController"
    }

    /**
     * The strings must equal the drop-down's fieldValue exactly, because fromStringOrElse maps
     * that value to a constant. NO_SELECTION has an empty string and is the fallback for any text
     * that does not match.
     */
    enum class SearchType(override val string: String) : StringRepresentable {
        RECENT("Recent Pharmacies"),
        CURRENT_LOCATION("Current Location"),
        ZIPCODE("Zip Code"),
        CITY_STATE("City/State"),
        NO_SELECTION("");

        companion object Factory : EnumFactory<SearchType>(SearchType::class)
    }

    private var didSearch = false
    /**
     * Written by the background task only when the response holds a non-empty "Pharmacies" array;
     * pushMapScreen hands it to the map controller.
     */
    private var pharmaciesDataArray: JSONArray? = null

    private var searchByContainer: FormTextFieldContainer? = null
    /**
     * Starts empty and is replaced in onStart when the request's "state" parameter is a String. It
     * supplies the state part of the Address parameters.
     */
    private var currentState: String? = ""
    /**
     * Set by searchByCity just before getSearchParamsByCity reads it, so it always holds the text
     * that passed the digit check.
     */
    private var selectedCity = ""
    /**
     * Updated only from the searchBy drop-down. The input handlers, doSearch and both halves of
     * the task read it, so a change made while a task runs affects how that task's result is
     * handled.
     */
    private var searchType = SearchType.NO_SELECTION

    /**
     * Conditional fields are prefilled before the base setup runs, so the base works with the
     * state text already in place. A null screen still reaches the base call and then returns
     * early.
     */
    override fun setupScreenWithData(screen: Screen?) {
        if (screen != null) {
            augmentConditionalFields(screen)
        }

        super.setupScreenWithData(screen)

        if (screen == null) {
            return
        }

        // Find `searchBy` field
        searchByContainer = ((screen.fields + screen.footerFields).findFieldBy(true) {
            it.name == "searchBy"
        }?.view as? FormTextFieldContainer)

        // Every impression callback from the scroll view logs the same tracking event.
        rootScrollView.setTableRowImpressionsListener {
            ApiInstance.activityHelper?.trackEvent("Branded Pharmacy", "PharmacySearch", "cvs");
        }
    }

    // region callback handling

    private fun onCitySelected (container: FormTextFieldContainer) {
        // For a city search, the drop-down's own icon is hidden and the radius icon moves to the
        // "city" field.
        container.leftIcon?.visibility = View.GONE

        ((screenData.fields + screenData.footerFields).findFieldBy(true) { it.name == "city"}?.view as? FormTextFieldContainer)
            ?.setLeftIconDrawable(R.drawable.icn_radius, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4));

    }

    /**
     * Unlike the zip and city cases, the drop-down keeps an icon here: it gets the location icon,
     * and the "currentlocation" field gets the radius icon.
     */
    private fun onCurrentLocationSelected (container: FormTextFieldContainer?) {
        container?.setLeftIconDrawable(R.drawable.icn_location_1, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))

        ((screenData.fields + screenData.footerFields).findFieldBy(true){it.name == "currentlocation"}?.view as? FormTextFieldContainer)
            ?.setLeftIconDrawable(R.drawable.icn_radius, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))
    }

    private fun onZipCodeSelected (container: FormTextFieldContainer) {
        container.leftIcon?.visibility = View.GONE

        ((screenData.fields + screenData.footerFields).findFieldBy(true){it.name == "zipCode"}?.view as? FormTextFieldContainer)
            ?.setLeftIconDrawable(R.drawable.icn_radius, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))
    }

    /**
     * Only fields named "state" inside conditionals are touched; they get the request's "state"
     * parameter as text. The value is stringified, so a non-String value is stored in its toString
     * form.
     */
    private fun augmentConditionalFields (screen: Screen) {
        screen
            .conditionals
            .forEach {
                it.fields.forEach { field ->
                    when (field.name) {
                        "state" -> {
                            if ("state" in this.urlRequest.params) {
                                field.text = this.urlRequest.params["state"].toString()
                            }
                        }
                    }
                }
            }
    }

    private fun resetRecent () {
    }

    private fun resetResults (container: FormTextFieldContainer) {
        container.leftIcon?.visibility = View.GONE
    }

    /**
     * Containers other than the searchBy drop-down are ignored after the base handling. For
     * example, a fieldValue of "Zip Code" gives ZIPCODE and calls onZipCodeSelected, while
     * unmatched text gives NO_SELECTION and hides the drop-down icon.
     */
    override fun dropDownItemSelected(container: FormTextFieldContainer, selection: String, position: Int) {
        super.dropDownItemSelected(container, selection, position)

        val dropDown = searchByContainer

        if (dropDown == null || container != dropDown) { return }

        searchType = SearchType.fromStringOrElse(container.fieldValue ?: "") { SearchType.NO_SELECTION }

        // searchType is stored even while navigation animates; only the icon updates are skipped
        // in that case.
        if (this.navigationController.isAnimating) { return}

        return when (searchType) {
            SearchType.CURRENT_LOCATION -> this.onCurrentLocationSelected(container)
            SearchType.ZIPCODE -> this.onZipCodeSelected(container)
            SearchType.CITY_STATE -> this.onCitySelected(container)
            SearchType.RECENT -> resetRecent()
            SearchType.NO_SELECTION -> resetResults(container)
        }
    }

    // endregion

    override fun handleInput(formTextFieldContainer: FormTextFieldContainer): Boolean {
        super.handleInput(formTextFieldContainer)

        // Only zip and city/state searches start from input; current location waits for doSearch.
        // The method returns true whatever the search type.
        when (searchType) {
            SearchType.ZIPCODE -> searchByZipCode ()
            SearchType.CITY_STATE -> searchByCity ()
            else -> {}
        }

        return true
    }

    // region searches


    private fun searchByCity () {
        // The checks run in order: form validation, network, then the city field. An empty city
        // stops silently.
        if (!this.validateFieldCompletion(null)) { return }
        if (!Misc.isNetworkAvailable(this.mainAct)) {
            displayNoInternetError()
            return
        }
        val container = fields["city"] ?: return
        if (container is FormTextFieldContainer) {
            if (container.text.isEmpty()) { return }
            // Any digit anywhere rejects the text; for example "St 2 Paul" shows the error, while
            // "Saint Paul" is searched.
            if (container.text.matches(".*\\d+.*".toRegex())) {
                var message = ApiInstance.activityHelper.getLocalizedString("City field can not accept numbers. Please spell out all words.");
                if (ApiInstance.isTalkbackEnabled()){
                    // With TalkBack on, the message is wrapped in the "1 of 1: %s" format before
                    // it is shown.
                    message = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", message)
                }
                mainAct.showError(message)
                return
            } else {
                selectedCity = container.text
                SearchPharmaciesTask().execute(getSearchParamsByCity())
            }
        }
    }

    /**
     * Runs the same validation and network checks as the city search, but reads no field itself;
     * getSearchParamsByZip reads the zip.
     */
    private fun searchByZipCode () {
        if (!this.validateFieldCompletion(null)) { return }
        if (!Misc.isNetworkAvailable(this.mainAct)) {
            displayNoInternetError()
            return
        }
        SearchPharmaciesTask().execute(getSearchParamsByZip())
    }

    // endregion


    override fun onStart(activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, metaData)
        // Only a String value replaces currentState, so another type leaves the earlier value in
        // place.
        val state = this.urlRequest.params["state"]
        if (state is String) {
            currentState = state
        }
    }

    // region Misc helper functions

    private fun getSearchRadius (type: SearchType): Int {
        // Maps the type to a lowercase field name. Types with no radius field keep an empty key
        // and normally get the default radius.
        var searchRadiusKey = ""

        when (type) {
            SearchType.CURRENT_LOCATION -> searchRadiusKey = "currentlocation.radius"
            SearchType.ZIPCODE -> searchRadiusKey = "zipcode.radius"
            SearchType.CITY_STATE -> searchRadiusKey = "city.radius"
            else -> {}
        }

        // Default radius
        var radius = 5

        screenData.fields.forEach {
            // Field names are lowercased before comparing, so a field named "zipCode.radius"
            // matches "zipcode.radius". Only screenData.fields are searched, not the footer
            // fields.
            if (it.name.lowercase(Locale.getDefault()).equals(searchRadiusKey)) {
                val view = it.view
                if (view != null && view is FormTextFieldContainer) {
                    // Strips unit suffixes case-insensitively; for example "10 Miles" becomes "10
                    // miles", then "10", and parses to 10. fieldValue must be non-null here or the
                    // !! throws.
                    val radiusString = view
                        .fieldValue!!
                        .lowercase(Locale.getDefault())
                        .replace(" miles", "")
                        .lowercase(Locale.getDefault())
                        .replace(" meters", "")
                    val parsedRadius = radiusString.toIntOrNull()
                    if (parsedRadius != null) {
                        radius = parsedRadius
                    } else {
                        // Text that still is not an integer after stripping, such as "ten", is
                        // logged and falls back to 5. If several fields match, the last one wins.
                        Logger.TDLogE(this, " Search radius format exception")
                        radius = 5
                    }
                }
            }
        }

        return radius
    }

    /**
     * Builds Address as city, comma, state; for example "Boston" and "MA" give "Boston,MA". The
     * state field overrides currentState only when the screen has a delegate.
     */
    private fun getSearchParamsByCity (): HashMap<*, *> {
        val params = HashMap<String, String>()
        params["ForConsult"] = "true"

        var state = currentState

        if (screenData.delegate != null) {
            fields["state"]?.let {
                if (it is FormTextFieldContainer) {
                    state = it.fieldValue
                }
            }
        }

        params["Address"] = selectedCity + "," + state
        params["SearchRadius"] = "" + getSearchRadius(SearchType.CITY_STATE)
        params["Results"] = "100"

        return params
    }

    /**
     * A null return is still passed to the task. The task then reports failure for
     * current-location searches, because it checks the last fetched location first.
     */
    private fun getSearchParamsByLocation (): HashMap<*, *>? {
        // Address carries the state, the coordinates come from the last fetched location
        val location = mainAct.locationHandler.lastFetchedLocation
        Logger.TDLogI(this, " getSearchParamsByLocation: " + location)
        if (location == null) { return null }

        return hashMapOf(
            "ForConsult" to "true",
                "Address" to currentState,
                "Address|Latitude" to location.latitude.toString(),
                "Address|Longitude" to location.longitude.toString(),
                "SearchRadius" to getSearchRadius(SearchType.CURRENT_LOCATION).toString(),
            "Results" to "100"
        )
    }

    /**
     * Address is sent only when there is no delegate, as a comma followed by the state. Dashes are
     * removed from the zip, so "12345-6789" becomes "123456789". A missing zip field sends an
     * empty ZipCode.
     */
    private fun getSearchParamsByZip (): HashMap<*, *> {
        val params = HashMap<String, String>()
        params["ForConsult"] = "true"

        if (screenData.delegate == null) {
            params["Address"] = "," + currentState
        }

        var zipCode: String? = null
        fields["zipCode"]?.let {
            if (it is FormTextFieldContainer) {
                zipCode = it.fieldValue!!.replace("-", "")
            }
        }
        params["Address|ZipCode"] = zipCode ?: ""

        params["SearchRadius"] = "" + getSearchRadius(SearchType.ZIPCODE)
        params["Results"] = "100"

        return params
    }

    // endregion

    override fun actionSuccessCompletion(response: URLResponse) {
        // hand the results back to a list delegate
        val delegate = screenData.delegate
        // When the delegate is a list action and the response carries no screens, the list is
        // reloaded with the response and the modal is hidden before the base completion runs.
        if (delegate != null && delegate is ListViewAction && response.responseScreens.size == 0) {
            delegate.reloadWithData(response.responseJSON)
            mainAct.navigationController.hideModalScreen(true)
        }
        super.actionSuccessCompletion(response)
    }

    override fun locationAlertMessage(): String {
        return ApiInstance.activityHelper.getLocalizedString("Allowing location services will make it easier to find your local pharmacy.")
    }

    /**
     * The "pushMapScreen:" selector starts a search rather than pushing the map; the map is pushed
     * only after the task succeeds.
     */
    override fun invokeSelector(name: String) {
        if (name == "pushMapScreen:") {
            doSearch()
        } else {
            super.invokeSelector(name)
        }
    }

    private fun doSearch () {
        Logger.TDLogI(this, " doSearch(): " + searchType)

        // Only current location goes through permission checks first. The search itself starts
        // later, from onLocationReceived.
        when (searchType) {
            SearchType.CURRENT_LOCATION -> {
                // location permission checks come first
                this.mainAct.locationHandler.performLocationChecks(
                    { this.stopLoading() },
                    this
                )
            }
            SearchType.ZIPCODE -> searchByZipCode()
            SearchType.CITY_STATE -> searchByCity()
            else -> {}
        }
    }


    /**
     * Network availability is checked only after a location arrives, and a failed check stops the
     * search before the task starts.
     */
    override fun onLocationReceived(location: Location) {
        super.onLocationReceived(location)

        Logger.TDLogI(this, " onLocationReceived: " + location)

        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }

        SearchPharmaciesTask().execute(getSearchParamsByLocation())

    }

    override fun onLocationPermissionGranted() {

        Logger.TDLogI(this, " onLocationPermissionGranted()")

        // Passes this controller as the listener, with callbacks that stop and start the button
        // indicators. onLocationReceived then receives the location.
        this.mainAct.locationHandler.getLastLocation(
            this,
            { this.stopLoading() },
            { this.startLoading() },
            null
        )
    }

    override fun onLocationPermissionDenied() {
        super.onLocationPermissionDenied()

        Logger.TDLogI(this, " step4 location permissions DENIED")
        stopLoading()
    }

    // region nextButton lifecycle methods

    private fun startLoading () {
        // Only direct children of the items container that are CallToActionButton get the
        // indicator; nested buttons are not reached.
        this.screenItemsContainer.children.filterIsInstance<CallToActionButton>().forEach {
            it.startActivityIndicatorView()
        }
    }

    private fun stopLoading () {
        this.screenItemsContainer.children.filterIsInstance<CallToActionButton>().forEach {
            it.stopActivityIndicatorView()
        }
    }

    // endregion

    private fun pushMapScreen () {
        // If the named screen does not load as a PharmacyMapTemplatedViewController, nothing is
        // pushed. Otherwise it gets this screen's request, response, found list and delegate.
        val screen = Screen.loadScreenByName(this.activity, "PharmacyMapTemplatedScreen")
        val controller = screen as? PharmacyMapTemplatedViewController

        if (controller != null) {
            controller.urlRequest = urlRequest
            controller.urlResponse = urlResponse
            controller.screenData.data["pharmacy_list_data"] = pharmaciesDataArray
            controller.screenData.delegate = screenData.delegate
            this.navigationController.pushViewController(controller, true)
        }
    }

    private fun onNoPharmFoundAlertCancelAction () {
        // With TalkBack on and outside automated testing, focus moves back to the header after the
        // alert is cancelled.
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            this.activity.clearLastFocusedView()
            this.header?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    /**
     * The result's first value means "open the map"; its second is either null or the failed API
     * pair's payload, which onPostExecute checks for an Error.
     */
    private inner class SearchPharmaciesTask: AsyncTask<HashMap<*, *>, Void, Pair<Boolean, *>>() {

        override fun onPreExecute() {
            super.onPreExecute()
            this@PharmacySearchV2ViewController.startLoading()
        }

        override fun doInBackground(vararg p: HashMap<*, *>?): Pair<Boolean, *> {
            Thread.currentThread().name = "td__SearchPharmaciesTask"

            // a current location search needs a fetched location
            if (this@PharmacySearchV2ViewController.searchType == SearchType.CURRENT_LOCATION
                && this@PharmacySearchV2ViewController.mainAct.locationHandler.getLastFetchedLocation() == null) {
                // Returning (false, null) here leads to the "No Pharmacies Found" alert rather
                // than an error message.
                return Pair(false, null)
            }


            // search params are sent nested under PharmacySearch
            val params = hashMapOf<String, Any>("PharmacySearch" to (p[0] as Any))

            // add any hidden data to post with the request
            for (field in this@PharmacySearchV2ViewController.screenData.hiddenFields) {
                // Hidden fields are added only under names not already present, so none can
                // replace the "PharmacySearch" entry.
                if (!params.containsKey(field.name)) {
                    Logger.TDLogI(this, " addParamsFromBaseViewController: adding hidden field to params: " + field.name + " : " + field.text)
                    params[field.name] = field.text
                }
            }


            val currentUser = ApiInstance.currentUser
            if (currentUser != null) {
                // Set after the hidden fields, so it overwrites any hidden field of the same name.
                params["logged_in_member_id"] = currentUser.memberID
            }


            // The pair's first value is the success flag; on success its second value is cast to
            // JSONObject.
            var   pair  =ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "erx/pharmacy/search", params, false)

            if (pair.first) {
                val responseData = (pair.second as JSONObject)
                val pharmacies = responseData.optJSONArray("Pharmacies")

                // A missing or empty "Pharmacies" array counts as no result, and
                // pharmaciesDataArray keeps its earlier value.
                if (pharmacies == null || pharmacies.length() == 0) {
                    return Pair(false, null)
                }
                this@PharmacySearchV2ViewController.pharmaciesDataArray = pharmacies

            } else {

                // zip code searches pass the API response on, e.g. its error
                if (this@PharmacySearchV2ViewController.searchType == SearchType.ZIPCODE) {
                    // Any other search type turns an API failure into the no-pharmacies alert.
                    return pair
                }

                return Pair(false, null)

            }

            // Success carries no payload; the list has already been stored in pharmaciesDataArray.
            return Pair(true, null)
        }

        override fun onPostExecute(result: Pair<Boolean, *>) {
            super.onPostExecute(result)

            var showNoPharmAlert = false

            this@PharmacySearchV2ViewController.didSearch = true

            // The comparison with true is needed because first is a platform Boolean from
            // android.util.Pair.
            if (result.first == true) {

                // A success while the type is RECENT or NO_SELECTION opens no map screen and shows
                // no alert.
                if (this@PharmacySearchV2ViewController.searchType != SearchType.RECENT && this@PharmacySearchV2ViewController.searchType != SearchType.NO_SELECTION) {
                    this@PharmacySearchV2ViewController.pushMapScreen()
                }
            } else {

                // an API error is shown instead of the "no pharmacies found" alert
                if (result.second != null && result.second is com.gardafen.members.sdk.api.Error) {
                    this@PharmacySearchV2ViewController.mainAct.showError((result.second as com.gardafen.members.sdk.api.Error).errorString)
                } else {
                    showNoPharmAlert = true
                }
            }

            // Indicators stop before any alert appears, on every result path.
            this@PharmacySearchV2ViewController.stopLoading()


            if (showNoPharmAlert) {

                val actionItem = Field()

                actionItem.title = ApiInstance.activityHelper.getLocalizedString("Add pharmacy manually")
                actionItem.color = this@PharmacySearchV2ViewController.screenData.barColor

                // The "Add pharmacy manually" action only dismisses the alert here.
                actionItem.setClickActionListener {
                    this@PharmacySearchV2ViewController.mainAct.dismissAlertView(true)
                }


                this@PharmacySearchV2ViewController.mainAct.showAlertView(null,
                    ApiInstance.activityHelper.getLocalizedString("No Pharmacies Found"),
                    ApiInstance.activityHelper.getLocalizedString("Please update pharmacy search criteria or you can add a pharmacy manually, but it may lead to processing delays of a few hours."),
                    ApiInstance.activityHelper.getLocalizedString("Search again"),
                    arrayListOf(actionItem), false) {
                    // The cancel button, "Search again", returns accessibility focus to the
                    // header.
                    this@PharmacySearchV2ViewController.onNoPharmFoundAlertCancelAction()
                }
            }
        }
    }
}
