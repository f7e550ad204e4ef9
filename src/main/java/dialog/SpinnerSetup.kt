package dialog

import android.view.View
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.Spinner
import app.core.ChoiceMapper
import com.renritix.R

/**
 * Configures the choice [Spinner] in [dialog.ServerChoosalDialog].
 *
 * When the user selects a different choice, the known servers group is cleared and the servers
 * are refreshed.
 *
 * @param spinner The spinner to configure.
 */
internal class SpinnerSetup(
    val spinner: Spinner, private val dialog: ServerChoosalDialog
) : (() -> Unit) {
    /**
     * Sets the listener for spinner item selection.
     */
    private fun attachSpinnerListener() {
        // Each call replaces any listener set before, so running this twice leaves only one
        // listener attached.
        spinner.onItemSelectedListener = ServerSpinnerListener(dialog)
    }

    /**
     * Running the instance attaches the listener; nothing reacts to selection until it has been
     * invoked.
     */
    override fun invoke() {
        this.attachSpinnerListener()
    }

    class ServerSpinnerListener(
        private val dialog: ServerChoosalDialog
    ) : AdapterView.OnItemSelectedListener {
        /**
         * An empty selection keeps the current choice and server list unchanged.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        /**
         * The spinner position is mapped straight to a choice, so the order of spinner items must
         * match the index order ChoiceMapper expects.
         */
        override fun onItemSelected(
            parent: AdapterView<*>, view: View?, position: Int, id: Long
        ) {
            val choice = ChoiceMapper.fromIndex(position)
            /* Updates selected item */
            this.dialog.setChoice(choice)
            /* Removes all entries from known servers group */
            this.dialog.rootView().findViewById<RadioGroup>(R.id.knownServersGroup).removeAllViews()
            /* Sets servers according to new choice */
            this.dialog.refreshServers()
        }
    }
}
