/*
 * Collects a phone number, checks it and the terms checkbox, and asks
 * RequestVerificationCodeViewModel to request a verification code. Two view models are obtained
 * through the host activity. The request model reports loading, errors and whether the number
 * already has an account. LoginOtpViewModel holds isForPhoneUpdate and receives the submitted
 * number. The account result and that flag together choose a toast, a new-registration
 * confirmation dialog, or handing the number on through onPhoneSubmitted.
 */
package com.garvovik.letsgo.car.driver.ui.login.otp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvovik.letsgo.car.driver.R
import com.garvovik.letsgo.car.driver.anko.alert
import com.garvovik.letsgo.car.driver.anko.browse
import com.garvovik.letsgo.car.driver.anko.toast
import com.garvovik.letsgo.car.driver.commons.makeGone
import com.garvovik.letsgo.car.driver.commons.makeVisible
import com.garvovik.letsgo.car.driver.commons.utils.obtainViewModel
import kotlinx.android.synthetic.main.fragment_request_verification_code.*
import java.util.Locale

class RequestVerificationCodeFragment : Fragment() {

    /**
     * Obtained through the host activity, so the fragment must be attached to an AppCompatActivity
     * before first use; the cast throws otherwise.
     */
    private val viewModel by lazy {
        (activity as AppCompatActivity).obtainViewModel(RequestVerificationCodeViewModel::class.java)
    }

    private val registrationViewModel by lazy {
        (activity as AppCompatActivity).obtainViewModel(LoginOtpViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_request_verification_code, container, false)
    }

    /**
     * Setup runs here, after onCreateView, because the synthetic view references need the inflated
     * layout. Registering the edit text with the picker lets isValidFullNumber and fullNumber
     * reflect the typed number.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupView()
        setupClickListeners()
        setupObservers()
        countryCodePicker.registerCarrierNumberEditText(phoneNumberLoginEditText)
    }

    private fun setupView() {
        termsOfAgreement.setOnClickListener {
            // Only Arabic, French and English default languages open a page; with any other
            // language the tap does nothing.
            when (Locale.getDefault().language) {
                "ar" -> activity?.browse("https://app-terms.example/carapp-tc-ar/")
                "fr" -> activity?.browse("https://app-terms.example/carapp-tc-fr/")
                "en" -> activity?.browse("https://app-terms.example/carapp-tc-en/")
            }
        }
        if (registrationViewModel.isForPhoneUpdate) {
            makeVisible(updatePhoneTextView)
        } else {
            makeGone(updatePhoneTextView)
        }
    }

    private fun setupObservers() {
        // This observer is bound to viewLifecycleOwner, while the other three use the fragment
        // itself as owner. Both null and false count as not loading.
        viewModel.loading.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                showProgressDialog()
            } else {
                dismissProgressDialog()
            }
        })

        viewModel.showError.observe(this, Observer {
            it?.run {
                activity?.toast(it)
            }
        })

        // The emitted value is ignored, so any emission runs the branch.
        viewModel.verifiedHasAccount.observe(this, Observer {
            onVerifiedHasAccount()
        })

        viewModel.verifiedNewAccount.observe(this, Observer {
            onVerifiedNewAccount()
        })
    }

    /**
     * During a phone update an existing account means the number is already taken, so the flow
     * stops with a toast.
     */
    private fun onVerifiedHasAccount() {
        if (registrationViewModel.isForPhoneUpdate) {
            activity?.toast(R.string.phone_exists)
        } else {
            navigateToPhoneVerification(false)
        }
    }

    /**
     * Throws a plain Exception when enteredPhoneNumber is null.
     */
    private fun navigateToPhoneVerification(isNewAccount: Boolean) {
        registrationViewModel.onPhoneSubmitted(
            isNewAccount, viewModel.enteredPhoneNumber
                ?: throw Exception("viewModel.enteredPhoneNumber is null")
        )
    }

    /**
     * For a phone update, a number with no account goes straight to verification; otherwise the
     * user must first confirm creating a new account.
     */
    private fun onVerifiedNewAccount() {
        if (registrationViewModel.isForPhoneUpdate) {
            navigateToPhoneVerification(true)
        } else {
            showNewRegistrationDialog()
        }
    }

    private fun showNewRegistrationDialog() {
        // Returns without a dialog when the fragment has no context. The message puts the entered
        // number on its own line, and cancel only closes the dialog.
        val ctx = context ?: return
        ctx.alert("${ctx.getString(R.string.new_registration_message)}\n${viewModel.enteredPhoneNumber}", ctx.getString(R.string.don_t_have_an_account_register))
        {
            positiveButton(ctx.getString(R.string.confirm)) {
                navigateToPhoneVerification(true)
            }

            negativeButton(R.string.cancel) {}
        }.show()
    }

    /**
     * The progress bar takes the sign-up button's place, so the button cannot be tapped again
     * while loading.
     */
    fun showProgressDialog() {
        makeVisible(signUpProgressBar)
        makeGone(signUpButton)
    }

    private fun dismissProgressDialog() {
        makeVisible(signUpButton)
        makeGone(signUpProgressBar)
    }

    private fun setupClickListeners() {
        signUpButton.setOnClickListener {
            // The terms check comes before the number check, so when both fail only the terms
            // toast is shown.
            if (!termsCheckBox.isChecked) {
                activity?.toast(getString(R.string.agree_to_continue))
                return@setOnClickListener
            }

            if (!countryCodePicker.isValidFullNumber) {
                activity?.toast(R.string.invalid_phone)
                return@setOnClickListener
            }
            viewModel.requestVerificationCode(countryCodePicker.fullNumber)
        }
    }
}
