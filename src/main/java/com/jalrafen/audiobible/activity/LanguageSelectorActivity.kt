/*
 * Lets the user pick an interface language from a list and returns the choice to the caller as an
 * activity result. onCreate builds the list through setAdapter, which seeds both originalLocal and
 * selectedLocal from the current default locale. Tapping a row updates selectedLocal through the
 * adapter's callback, re-localizes the welcome text and button, and enables the select button.
 * onSelectClick returns at once when the choice matches the original, and otherwise first asks for
 * confirmation in the chosen language. confirmedSelection puts the locale in the result Intent and
 * finishes.
 */
package com.jalrafen.audiobible.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.LanguageUtils
import splitties.alertdialog.appcompat.message
import java.util.Locale

class LanguageSelectorActivity:LanguageAwareActivity() {
    companion object{
        const val LANGUAGE_SELECTOR_RESULT_REQUEST=123
        /**
         * Key under which confirmedSelection stores the chosen Locale in the result Intent.
         */
        const val SELECTED_LANGUAGE="selectedLanguage"
        /**
         * Intent extra read in onCreate: when false, the back press is swallowed and the screen
         * cannot be dismissed without choosing.
         */
        const val CAN_CANCEL="canCancel"
    }
    private lateinit var welcomeTextView: TextView
    private lateinit var selectButton: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var originalLocal:Locale
    private var canCancel=true
    /**
     * Assigned in setAdapter before any click can happen, so onSelectClick can read it, and
     * replaced on each row tap.
     */
    lateinit var selectedLocal:Locale

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as cancellable.
        canCancel = intent.getBooleanExtra(CAN_CANCEL,true)

        setContentView(R.layout.activity_language_selector)
        welcomeTextView=findViewById(R.id.welcome_text_view)
        selectButton=findViewById(R.id.select_button)
        val language=UserSettings.getString("preferredLanguage")
        // With no stored preferredLanguage the button starts disabled, so a first-time user must
        // tap a row, which enables it.
        selectButton.isEnabled=language!=null
        recyclerView=findViewById(R.id.recycler_view)
        recyclerView.layoutManager=LinearLayoutManager(this)

        val divider=DividerItemDecoration(this,DividerItemDecoration.VERTICAL)
        divider.setDrawable(ColorDrawable(Color.LTGRAY))
        recyclerView.addItemDecoration(divider)

        setAdapter(LanguageUtils.getAvailableLanguages())
        // The callback is always enabled, so it always takes the back press; when canCancel is
        // false it does nothing and the activity stays open.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if(canCancel)
                    finish()
            }
        })
    }

    /**
     * Compares language tags, so the same locale (for example "en-US" against "en-US") skips the
     * dialog and returns immediately.
     */
    fun onSelectClick(v:View){
        val new=selectedLocal.toLanguageTag()
        val original=originalLocal.toLanguageTag()
        if(new!=original) {
            val builder = AlertDialog.Builder(this)
            // The confirmation template is loaded from the selected locale's resources, then its
            // placeholder is filled with that locale's own display name, formatted under the same
            // locale.
            var message=LanguageUtils.getLocalizedString(builder.context,R.string.select_language_confirmation, selectedLocal)
            message=String.format(selectedLocal, message, selectedLocal.getDisplayName(selectedLocal))
            builder.message=message
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                confirmedSelection()
            }
            builder.setNegativeButton(android.R.string.cancel, null)
            val dialog=builder.create()
            // Dialog buttons exist only once it is shown, hence the texts are set here; "yes"
            // comes from the selected locale, while "no" comes from the current resources.
            dialog.setOnShowListener{
                (dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    ?: throw IllegalArgumentException("The dialog has no positive button or has not been shown yet."))
                        .text = LanguageUtils.getLocalizedString(this,R.string.yes, selectedLocal)
                (dialog.getButton(DialogInterface.BUTTON_POSITIVE) ?: throw IllegalArgumentException("The dialog has no positive button or has not been shown yet."))
                        .requestFocus()
                (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) ?: throw IllegalArgumentException("The dialog has no negative button or has not been shown yet."))
                    .text=getString(R.string.no)
            }
            dialog.show()
        }else{
           confirmedSelection()
        }
    }
    /**
     * Returns the Locale itself; applying it is left to whoever started this activity.
     */
    private fun confirmedSelection(){
        val intent=Intent()
        intent.putExtra(SELECTED_LANGUAGE,selectedLocal)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    private fun setAdapter(languages:List<Locale>){
        // Snapshot of the default locale at setup; the selection starts equal to it, so pressing
        // select without a tap returns the original.
        originalLocal=Locale.getDefault()
        selectedLocal=originalLocal
        recyclerView.adapter = LanguagesAdapter(this, languages,selectedLocal) { locale ->
            selectedLocal=locale
            // Only the welcome text and the button change language; the rest of the screen stays
            // in the current locale.
            updateTextToLocale(selectedLocal)
            selectButton.isEnabled=true
            selectButton.requestFocus()
        }
    }
    private fun updateTextToLocale(locale: Locale){
        welcomeTextView.text=LanguageUtils.getLocalizedString(this,R.string.welcome,locale)
        selectButton.text=LanguageUtils.getLocalizedString(this,R.string.select_language,locale)
    }

    /**
     * defaultLocale here is the ticked row, updated on each tap, not the locale used for labels.
     */
    private class LanguagesAdapter(context: Context, val languages:List<Locale>, var defaultLocale:Locale,
                                   val onLocaleSelected:(Locale)->Unit):RecyclerView.Adapter<LanguageViewHolder>() {
        val context:Context
        val inflater:LayoutInflater
        init{
            this.context=context
            this.inflater = LayoutInflater.from(context)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            val view=inflater.inflate(R.layout.language_selector_item,parent,false)
            return LanguageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return languages.size
        }

        override fun onBindViewHolder(holder: LanguageViewHolder,position: Int) {
            val locale=languages[position]
            // This local shadows the property: it localizes the secondary label, while
            // this.defaultLocale drives the tick. Example: row fr with current en shows "Français
            // (French)"; the en row shows just "English".
            val defaultLocale= LanguageUtils.getCurrentLocale(context)
            var label= LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
            if(locale!=defaultLocale)
                label += " (${LanguageUtils.capitalize(locale.getDisplayName(defaultLocale), defaultLocale)})"
            holder.textView.text=label
            holder.tickImageView.visibility=if(locale==this.defaultLocale) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener{
                this.defaultLocale=locale
                // Rebinds every row so the tick moves from the old choice to the new one.
                notifyDataSetChanged()
                onLocaleSelected(locale)
            }
        }
    }

    private class LanguageViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val textView:TextView
        val tickImageView:ImageView
        init{
            textView=itemView.findViewById(R.id.text_view)
            tickImageView=itemView.findViewById(R.id.tick)
        }
    }
}
