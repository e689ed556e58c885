/*
 * Collects a typed code and sends it, with the phone number held by LoginOtpViewModel, to
 * VerificationCodeViewModel, which either updates the phone or verifies it. The fragment then
 * reacts to that view model's LiveData. Login opens MapsActivity, verification is passed back to
 * LoginOtpViewModel, loading toggles a progress bar, and errors show toasts. A ResendCodeTimer
 * calls onTick and onTimerFinish. Only after it finishes does the resend text become clickable,
 * and a confirmed resend restarts the countdown.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.AnkoInternals
import com.garvovik.letsgo.car.driver.anko.textColor
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.Global
import com.garvovik.letsgo.car.driver.commons.makeInvisible
import com.garvovik.letsgo.car.driver.commons.makeVisible
import com.garvovik.letsgo.car.driver.commons.utils.obtainViewModel
import com.garvovik.letsgo.car.driver.ui.map.MapsActivity
import kotlinx.android.synthetic.main.fragment_verification_code.*

class VerificationCodeFragment : Fragment(), VerificationOnTickInterface {

    // Built on first use with this fragment as its callback target: 60 000 ms in total, ticking
    // every 1 000 ms.
    private val resendCodeTimer: ResendCodeTimer by lazy {
        ResendCodeTimer(
            this,
            60L * 1000L,
            1L * 1000L
        )
    }

    private val viewModel by lazy {
        (activity as AppCompatActivity).obtainViewModel(
            VerificationCodeViewModel::class.java
        )
    }

    private val registrationViewModel by lazy {
        (activity as AppCompatActivity).obtainViewModel(LoginOtpViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_verification_code, container, false)
    }

    // Listeners and observers are wired before the countdown starts, so the resend text is already
    // disabled when the first tick arrives.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupClickListeners()
        setupObservers()
        resendCodeTimer.start()
    }

    private fun setupObservers() {
        viewModel.verified.observe(this, Observer {
            // Null emissions are ignored here and in the observers below, so only a real value
            // triggers the follow-up action.
            if (it != null) {
                onVerified()
            }
        })
        viewModel.onPhoneUpdated.observe(this, Observer {
            if (it != null) {
                onPhoneUpdated()
            }
        })

        viewModel.didLogin.observe(this, Observer {
            if (it != null) {
                onLoggedIn()
            }
        })

        viewModel.wrongCode.observe(this, Observer {
            if (it != null) {
                onInvalidCode()
            }
        })

        viewModel.loading.observe(this, Observer {
            // Any value other than true, including null, hides the progress bar and restores the
            // controls.
            when (it) {
                true -> {
                    showProgressDialog()
                }
                else -> {
                    dismissProgressDialog()
                }
            }
        })
        viewModel.showError.observe(this, Observer {
            if (it != null) activity?.toast(it)
        })
        viewModel.submitted.observe(this, Observer {
            if (it != null) {
                onCodeResent()
            }
        })
    }

    private fun onPhoneUpdated() {
    }

    private fun setupClickListeners() {
        verifyCodeButton.setOnClickListener {
            // Without a stored phone number the click does nothing.
            val phone = registrationViewModel.phone ?: return@setOnClickListener
            // The flag picks the endpoint. Both paths send the raw typed text, with no trimming or
            // length check.
            if (registrationViewModel.isForPhoneUpdate) {
                viewModel.updatePhone(
                    phone,
                    verificationCodeEditText.text.toString()
                )
            } else {
                viewModel.verifyCode(
                    phone,
                    verificationCodeEditText.text.toString()
                )
            }
        }
        cancelVerificationButton.setOnClickListener {
            // In the phone-update flow, cancelling only closes the activity. Otherwise it clears
            // stored data and returns to login.
            if (registrationViewModel.isForPhoneUpdate) {
                activity?.finish()
            } else {
                logout()
            }
        }
        // A no-op listener keeps the resend text inert until onTimerFinish installs the real one.
        resendCodeTextView.setOnClickListener { }
    }

    private fun logout() {
        // Stored data is wiped before the context check, so it is cleared even if the fragment is
        // already detached.
        Global.persistence.deleteAll()
        val context = context ?: return
        val intent = AnkoInternals.createIntent(context, LoginOtpActivity::class.java, emptyArray())
        // NEW_TASK together with CLEAR_TASK makes the login screen the root of a fresh task,
        // dropping the current back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }


    override fun onTick(remainingSeconds: Int) {
        // Timer callbacks can arrive after the fragment is detached. getString would then throw,
        // so the update is skipped.
        if (!isAdded) return
        resendCodeTextView.text = getString(R.string.resend_code_in_1_d_seconds, remainingSeconds)
        // Each tick re-disables clicking and removes the accent border, covering the restart after
        // a resend.
        resendCodeTextView.setOnClickListener { }
        resendCodeTextView.setBackgroundDrawable(null)
    }

    override fun onTimerFinish() {
        if (!isAdded) return

        resendCodeTextView.text = getString(R.string.resend_code)
        // If the activity is gone, this returns early. The text has changed, but no resend
        // listener or border is set.
        resendCodeTextView.textColor = ContextCompat.getColor(activity ?: return, R.color.colorAccent)
        resendCodeTextView.setOnClickListener {
            resendVerificationCode()
        }
        context?.let {
            resendCodeTextView.setBackgroundDrawable(ContextCompat.getDrawable(it, R.drawable.accent_border))
        }
    }

    // Runs when a resend was submitted. It reverts to grey, non-clickable text and restarts the
    // 60-second countdown.
    private fun onCodeResent() {
        resendCodeTextView.setOnClickListener { }
        resendCodeTextView.textColor = ContextCompat.getColor(activity ?: return, R.color.grey_600)
        resendCodeTimer.start()
        resendCodeTextView.setBackgroundDrawable(null)
    }

    private fun resendVerificationCode() {
        val phone = registrationViewModel.phone ?: return
        viewModel.requestVerificationCode(phone)
    }

    private fun onInvalidCode() {
        activity?.toast(getString(R.string.invalid_verification_code))
    }

    fun showProgressDialog() {
        makeVisible(verifyCodeProgressBar)
        // While loading, the buttons and resend text are hidden so they can't be pressed again.
        makeInvisible(buttonsControlLayout, resendCodeTextView)
    }

    private fun dismissProgressDialog() {
        makeVisible(buttonsControlLayout, resendCodeTextView)
        makeInvisible(verifyCodeProgressBar)
    }

    private fun onLoggedIn() {
        // The intent is built before finishing, because activity becomes null once it is gone.
        val intent = Intent(activity, MapsActivity::class.java)
        activity?.finish()
        startActivity(intent)
    }

    private fun onVerified() {
        // Verification is reported to LoginOtpViewModel rather than navigating here, unlike login,
        // which opens MapsActivity directly.
        registrationViewModel.onVerified()
    }

}
