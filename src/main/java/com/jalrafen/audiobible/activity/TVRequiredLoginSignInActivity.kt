/*
 * Shows a TV screen that signs a user up or in, either through a device flow (a QR code and a user
 * code completed on another device) or by typing an email and password with the remote. The
 * activity owns two StateFlows, the device-flow data and a manual-login-in-progress flag, and
 * Content collects them to decide what to draw. onCreate starts the device flow at once, Content
 * calls back to cancel or restart it as focus moves between the two sign-in methods, and onDestroy
 * cancels it. Either successful login path logs an analytics event, restores purchases and
 * replaces the task with TvMainActivity.
 */
package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.compose.TVButton
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.QRCodeGenerator
import kotlinx.coroutines.flow.MutableStateFlow

class TVRequiredLoginSignInActivity : TvActivity() {

    /**
     * Latest device-flow data (QR URLs and user code) from requestDeviceLogin; null until the
     * first success and again after cancelDeviceLogin, and Content shows a spinner while it is
     * null.
     */
    private val deviceAuthenticationDataFlow = MutableStateFlow<LoginManager.DeviceFlowInitializationData?>(null)
    /**
     * True while a manual username/password login is in flight; Content replaces its sign-in
     * button with a spinner while it is set, and both login callbacks reset it.
     */
    private val manualLoginStartedDataFlow = MutableStateFlow<Boolean>(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to MODE_SIGN_UP; only that value is logged as sign_up_viewed,
        // and any other string, MODE_SIGN_IN included, is logged as sign_in_viewed.
        val mode = intent.getStringExtra(MODE) ?: MODE_SIGN_UP
        AnalyticsTracker.Tracker().sendEventWithCategory(
            "tv_required_login",
            if (mode == MODE_SIGN_UP) "sign_up_viewed" else "sign_in_viewed",
            "",
            0L
        )

        // Content gets the flows to read state from and method references to call back into; it
        // never writes the flows itself, so only the activity changes the device data and the
        // manual-login flag.
        setContent {
            Content(
                mode,
                deviceAuthenticationDataFlow,
                manualLoginStartedDataFlow,
                this::requestDeviceLogin,
                this::cancelDeviceLogin,
                this::login
            )
        }

        // Requested after setContent so the first frame already collects the flow and shows the
        // spinner until onSuccess publishes data. Content's initial focus effect does not request
        // it again, since signInMethod starts at 0 and the phone button's onFocus only calls back
        // on a change from 1.
        requestDeviceLogin()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any pending device flow and clears its data when the screen goes away, which
        // also happens after startMainActivity clears the task.
        cancelDeviceLogin()
    }

    /**
     * Starts a device login request with two callbacks: the first receives the data to display,
     * the second the final result. Called from onCreate, from Content when focus returns to the
     * phone method, and again from the -2 retry below.
     */
    private fun requestDeviceLogin() {
        val loginManager = LoginManager.manager()
        loginManager.requestDeviceLoginFlow(
            object : ManagerHelper.CallbackUIWithResult<LoginManager.DeviceFlowInitializationData> {

                override fun onSuccess(result: LoginManager.DeviceFlowInitializationData) {
                    // Setting the flow recomposes Content, which swaps the spinner for the QR code
                    // and the user code.
                    deviceAuthenticationDataFlow.value = result
                }

                override fun onError(nErrorCode: Int, strError: String?) {
                    // Initialization errors are shown through showErrorMsg with a null second
                    // argument; the flow is left unchanged, so on a first request the spinner
                    // stays behind the message.
                    showErrorMsg(combineErrorMessage(strError, nErrorCode), null)
                }

            },
            object : ManagerHelper.CallbackUI {

                override fun onSuccess() {
                    // Logged only for completion through the device flow; the manual login path
                    // logs sign_in_resource_flow instead.
                    AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "sign_in_device_flow", "", 0L)

                    startMainActivity()
                }

                override fun onError(nErrorCode: Int, strError: String?) {
                    // -2: the pending device login ended without an answer, so start a new one
                    if (nErrorCode == -2) {
                        // The flow is not cleared before retrying, so the previous QR code and
                        // user code stay on screen until the new request's onSuccess replaces
                        // them.
                        requestDeviceLogin()
                    } else {
                        // Any other completion error only shows a dialog; no new request is
                        // started here.
                        showErrorMessage(combineErrorMessage(strError, nErrorCode))
                    }
                }

            }
        )
    }

    /**
     * Used by onDestroy and by Content when focus moves to the remote method. Clearing the flow
     * means that returning to the phone method shows the spinner until the restarted request
     * delivers new data.
     */
    private fun cancelDeviceLogin() {
        LoginManager.manager().cancelDeviceFlowLogin()

        deviceAuthenticationDataFlow.value = null
    }

    private fun login(username: String, password: String) {
        // Set before the request so Content removes the sign-in button at once, which keeps a
        // second submit from starting while this one runs.
        manualLoginStartedDataFlow.value = true

        LoginManager.manager().login(
            username,
            password,
            false,
            object : ManagerHelper.CallbackUIWithResult<Boolean> {

                override fun onSuccess(result: Boolean) {
                    manualLoginStartedDataFlow.value = false

                    AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "sign_in_resource_flow", "", 0L)

                    startMainActivity()
                }

                override fun onError(nErrorCode: Int, error: String) {
                    // Clearing the flag brings the sign-in button back so the user can correct the
                    // fields and retry; the typed email and password stay in Content's remembered
                    // state.
                    manualLoginStartedDataFlow.value = false

                    showErrorMessage(combineErrorMessage(error, nErrorCode))
                }

            }
        )
    }

    private fun combineErrorMessage(errorMessage: String?, errorCode: Int): String {
        // Appends the code in parentheses and uses a fixed text when no message is given: ("Wrong
        // password", 401) gives "Wrong password (401)" and (null, 5) gives "Unknown error (5)".
        return (errorMessage ?: "Unknown error") + " (" + errorCode + ")"
    }

    private fun startMainActivity() {
        // Both successful login paths come through here, so each restores purchases, with the true
        // flag passed as is, before opening the main screen.
        Managers.get(BillingManager::class.java).restorePurchases(true)

        val intent = Intent(this, TvMainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK finishes every activity in the current task, this
            // one included, so Back from TvMainActivity cannot return here and this activity's
            // onDestroy cancels the device flow.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    private fun showErrorMessage(message: String) {
        // Plain dialog with a single OK button whose null listener just dismisses it; used for
        // device-flow completion errors and manual login errors.
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .create()
            .show()
    }

    companion object {
        /**
         * Key of the string extra that picks the mode. Content compares mode against the literal
         * values of MODE_SIGN_UP and MODE_SIGN_IN rather than these constants, so renaming a value
         * here must be matched there.
         */
        const val MODE = "mode"
        const val MODE_SIGN_UP = "modeSignUp"
        const val MODE_SIGN_IN = "modeSignIn"
    }

}

/**
 * Draws the whole screen from the state it is given: the two flows supply device-flow data and the
 * manual-login flag, while the chosen method, email and password live in remembered local state.
 * signInMethod 0 shows the device flow with its QR code and user code, and 1 shows the email and
 * password form. The choice is offered only in MODE_SIGN_IN, and every other mode shows the device
 * flow. User actions leave only through the three callbacks.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Content(
    mode: String,
    deviceAuthenticationDataFlow : MutableStateFlow<LoginManager.DeviceFlowInitializationData?>,
    manualLoginStartedDataFlow : MutableStateFlow<Boolean>,
    onStartDeviceLoginFlow: () -> Unit,
    onStopDeviceLoginFlow: () -> Unit,
    onLogin: (email: String, password: String) -> Unit,
) {
    // Starts at 0, matching the device flow the activity already requested in onCreate. It is kept
    // with remember, not rememberSaveable, so it resets to 0 if Content leaves composition or the
    // activity is recreated.
    val signInMethod = remember { mutableIntStateOf(0) }

    // collectAsState turns each flow into Compose State, so every value the activity sets
    // recomposes the parts that read it.
    val deviceAuthenticationData = deviceAuthenticationDataFlow.collectAsState()
    val manualLoginStarted = manualLoginStartedDataFlow.collectAsState()

    // Typed credentials live only in composition and reach the activity only when the sign-in
    // button is pressed.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // Let the LaunchedEffect below give initial D-pad focus to one of the two method buttons.
    val phoneButtonFocusRequester = remember { FocusRequester() }
    val remoteButtonFocusRequester = remember { FocusRequester() }

    // Used by both text fields' keyboard actions to move focus between them.
    val focusManager = LocalFocusManager.current

    Column(
        Modifier
            .background(Brush.verticalGradient(listOf(Color(40, 40, 40), Color(20, 20, 20))))
            .padding(top = 54.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.required_login_logo),
            contentDescription = "logo",
            modifier = Modifier
                .size(148.dp, 57.dp)
        )
        Spacer(modifier = Modifier.height(60.dp))
        // Only MODE_SIGN_IN gets the step headers and the method picker; every other mode shows a
        // single sign-up message instead.
        if (mode == "modeSignIn") {
            Text(
                modifier = Modifier,
                text = stringResource(R.string.tv_required_login_sign_in_step_1),
                color = Color.Red,
                fontSize = 18.sp
            )
            Text(
                modifier = Modifier,
                text = stringResource(R.string.tv_required_login_sign_in_options_message),
                color = Color.White,
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))

            Row(
                Modifier
                    .background(
                        color = Color(17, 17, 17),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Disables Material's minimum interactive size padding for the components inside,
                // so the two buttons are laid out at their own size within the rounded row.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    // The sign-in method follows focus, not clicks. Moving the D-pad onto this
                    // button from the other one selects method 0 and calls onStartDeviceLoginFlow.
                    TVButton(
                        Modifier.focusRequester(phoneButtonFocusRequester),
                        if (signInMethod.intValue == 0) Color.LightGray else Color.Transparent,
                        Color(232, 0, 0),
                        false,
                        false,
                        onFocus = {
                            // TVButton calls onFocus on every recomposition while focused, so the
                            // flow restarts only when switching here from the other method.
                            if (signInMethod.intValue != 0) {
                                signInMethod.intValue = 0
                                onStartDeviceLoginFlow()
                            }
                        }
                    ) {
                        Text(text = stringResource(R.string.tv_required_login_phone_sign_in))
                    }
                }
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    // Focusing the remote button switches to method 1 and calls
                    // onStopDeviceLoginFlow, which cancels the device flow and clears its data;
                    // the form below then replaces the QR area.
                    TVButton(
                        Modifier.focusRequester(remoteButtonFocusRequester),
                        if (signInMethod.intValue == 1) Color.DarkGray else Color.Transparent,
                        Color(232, 0, 0),
                        false,
                        false,
                        onFocus = {
                            if (signInMethod.intValue != 1) {
                                signInMethod.intValue = 1
                                onStopDeviceLoginFlow()
                            }
                        }
                    ) {
                        Text(text = stringResource(R.string.tv_required_login_remote_sign_in))
                    }
                }

                // Put the initial focus on the button of the current sign-in method
                LaunchedEffect(Unit) {
                    // This runs once when the row enters composition. signInMethod always starts
                    // at 0, so the phone button gets focus first. The device flow itself was
                    // already requested by the activity's onCreate.
                    if (signInMethod.intValue == 0) {
                        phoneButtonFocusRequester.requestFocus()
                    } else {
                        remoteButtonFocusRequester.requestFocus()
                    }
                }
            }
        } else {
            Text(
                modifier = Modifier,
                text = stringResource(R.string.tv_required_login_sign_up_message),
                color = Color.White,
                fontSize = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Fades from transparent to gray and back again, so the 582 dp line has no hard ends.
        Divider(
            modifier = Modifier
                .width(582.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(188, 188, 188, 0), Color(0xFFBCBCBC), Color(188, 188, 188, 0))
                    )
                )
        )

        Spacer(modifier = Modifier.height(20.dp))

        if (mode == "modeSignIn") {
            Text(
                modifier = Modifier,
                text = stringResource(R.string.tv_required_login_sign_in_step_2),
                color = Color.Red,
                fontSize = 18.sp
            )
        }

        // The device-flow area shows in sign-up, in any mode other than MODE_SIGN_IN (where no
        // picker exists to move signInMethod off 0), and in sign-in while method 0 is chosen.
        // Example: in sign-in with the remote button focused, signInMethod is 1, so the else
        // branch shows the form.
        if (mode == "modeSignUp" || signInMethod.intValue == 0) {
            // Null before the first onSuccess, after cancelDeviceLogin, or after an initialization
            // error, so a spinner stands in for the code.
            if (deviceAuthenticationData.value == null) {
                Spacer(modifier = Modifier.height(20.dp))
                CircularProgressIndicator(color = Color.White)
            } else {
                // IntrinsicSize.Min gives the row a definite height so the middle column can
                // fillMaxHeight and center the badge, and the two weight(1f) halves take equal
                // width, which keeps the badge in the middle of the screen.
                Row(Modifier.height(IntrinsicSize.Min).fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                modifier = Modifier,
                                text = stringResource(R.string.tv_required_login_sign_in_phone_scan_qr),
                                color = Color.White,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Box(
                                modifier = Modifier.size(104.dp).background(color = Color.White, shape = RoundedCornerShape(52.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                deviceAuthenticationData.value?.let {
                                    // Sign-up encodes the account-creation URL and every other
                                    // mode encodes the verification URL; each must be non-null in
                                    // the data, as !! is applied.
                                    var verifyUrl = if (mode == "modeSignUp") {
                                        it.createAccountCompleteURL!!
                                    } else {
                                        it.verificationCompleteURL!!
                                    }
                                    // Converts 80 dp to pixels at the current density so the
                                    // bitmap is drawn at that size inside the 104 dp circle; at
                                    // density 2.0 that is 160 px.
                                    val imageSize = with(LocalDensity.current) { 80.dp.roundToPx() }

                                    // generate is called during composition without remember, so
                                    // it runs again each time this box recomposes.
                                    Image(
                                        bitmap = QRCodeGenerator.generate(verifyUrl, imageSize, true).asImageBitmap(),
                                        contentDescription = "QR code",
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.width(80.dp))
                    }

                    // fillMaxHeight works because the parent row has an intrinsic height, which
                    // lets the badge be centered against the taller QR column.
                    Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                        Box(
                            modifier = Modifier.size(48.dp, 48.dp).background(Color.Red, RoundedCornerShape(24.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 2.dp),
                                text = stringResource(R.string.tv_required_login_or),
                                color = Color.White,
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Spacer(modifier = Modifier.width(70.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                modifier = Modifier,
                                text = stringResource(R.string.tv_required_login_sign_in_phone_go_to_website),
                                color = Color.White,
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Box(
                                modifier = Modifier.size(146.dp, 28.dp).background(color = Color(87, 87, 87), shape = RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Sign-up mode shows the sign-up address and every other mode
                                // shows the code-entry one; the instruction text below follows the
                                // same split.
                                Text(
                                    modifier = Modifier,
                                    text = if (mode == "modeSignUp") "publisher.example/TVSignUp" else "publisher.example/code",
                                    color = Color.White,
                                    textAlign = TextAlign.Center,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                modifier = Modifier,
                                text = if (mode == "modeSignUp") stringResource(R.string.tv_required_login_sign_up_enter_code) else stringResource(R.string.tv_required_login_sign_in_phone_enter_code),
                                color = Color.White,
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Box(
                                modifier = Modifier.size(146.dp, 28.dp).background(color = Color(87, 87, 87), shape = RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // User code from the same device-flow data as the QR code;
                                // userCode must be non-null, as !! is applied.
                                deviceAuthenticationData.value?.let {
                                    Text(
                                        modifier = Modifier,
                                        text = it.userCode!!,
                                        color = Color.White,
                                        textAlign = TextAlign.Center,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            val source = remember { MutableInteractionSource() }
                // Manual credentials form, reached only in MODE_SIGN_IN while method 1 is chosen.
                Text(
                    modifier = Modifier,
                    text = stringResource(R.string.tv_required_login_sign_in_remote_enter_info),
                    color = Color.White,
                    fontSize = 18.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Email keyboard with a Next action that moves focus down to the password field
                // below.
                BasicTextField(
                    value = email.value,
                    onValueChange = {
                        email.value = it
                    },
                    modifier = Modifier
                        .width(200.dp)
                        .height(40.dp)
                        .background(Color.White),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                    interactionSource = source,
                    decorationBox = {
                        TextFieldDefaults.TextFieldDecorationBox(
                            value = email.value,
                            innerTextField = it,
                            enabled = true,
                            singleLine = true,
                            visualTransformation = VisualTransformation.None,
                            interactionSource = source,
                            isError = false,
                            placeholder = { Text(text = "Email") },
                            contentPadding = TextFieldDefaults.textFieldWithoutLabelPadding(top = 4.dp, bottom = 4.dp),
                        )
                    },
                )
            Spacer(modifier = Modifier.height(8.dp))
                // Password field: the entered text is masked by PasswordVisualTransformation and
                // the keyboard offers a Done action.
                BasicTextField(
                    value = password.value,
                    onValueChange = {
                        password.value = it
                    },
                    modifier = Modifier
                        .width(200.dp)
                        .height(40.dp)
                        .background(Color.White),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onPrevious = { focusManager.moveFocus(FocusDirection.Up) }),
                    visualTransformation = PasswordVisualTransformation(),
                    interactionSource = source,
                    decorationBox = {
                        TextFieldDefaults.TextFieldDecorationBox(
                            value = password.value,
                            innerTextField = it,
                            enabled = true,
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            interactionSource = source,
                            isError = false,
                            placeholder = { Text(text = "Password") },
                            contentPadding = TextFieldDefaults.textFieldWithoutLabelPadding(top = 4.dp, bottom = 4.dp),
                        )
                    }
                )
            Spacer(modifier = Modifier.height(8.dp))
            // While a manual login runs, the button is replaced by a 30 dp spinner so it cannot be
            // pressed again; the activity clears the flag on success or error.
            if (manualLoginStarted.value) {
                CircularProgressIndicator(modifier = Modifier.width(30.dp).height(30.dp), color = Color.White)
            } else {
                TVButton(
                    modifier = Modifier.width(200.dp),
                    focusedBackgroundColor = Color(232, 0, 0),
                    onClick = {
                        // Only log in once both fields are filled in
                        if (email.value.isNotEmpty() && password.value.isNotEmpty()) {
                            // Goes to the activity's login with the typed values; a press with an
                            // empty field is silently ignored and no message is shown.
                            onLogin.invoke(email.value, password.value)
                        }
                    }
                ) {
                    Text(text = stringResource(R.string.tv_required_login_sign_in))
                }
            }
        }

        // Takes the remaining height so the footer row sits at the bottom of the Column.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth().padding(vertical = 0.dp, horizontal = 48.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Sign-in with method 1 shows the forgot-password text, and every other case shows the
            // support line.
            Text(
                text = if (mode == "modeSignIn" && signInMethod.intValue == 1) stringResource(R.string.tv_required_login_sign_in_remote_forgot_passwowrd) else "Support Email: support@publisher.example",
                color = Color(86, 86, 86),
                fontSize = 16.sp,
            )
            Text(
                text = "Version " + getCurrentVersion(),
                color = Color(86, 86, 86),
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * Renders sign-up mode with null device data, so the preview shows the spinner where the QR code
 * would go; all callbacks are empty.
 */
@Preview
@Composable
private fun ContentPreview() {
    Content("modeSignUp", MutableStateFlow(null), MutableStateFlow(false), {}, {}, {_,_->})
}

@Composable
private fun getCurrentVersion() : String {
    // LocalInspectionMode is true in tooling such as the preview above, where a fixed placeholder
    // is returned instead of reading AppSettings.
    return if (LocalInspectionMode.current) {
        "XX.00.00"
    } else {
        // Reads the setting stored under the key currentVersion.
        AppSettings.getString("currentVersion")
    }
}
