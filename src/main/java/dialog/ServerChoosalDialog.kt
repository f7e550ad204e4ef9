package dialog

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.app.AppCompatDialog
import app.core.ChoiceMapper
import app.core.ServerChoice
import app.prefs3.DnsServerConfig
import app.upstream.ServerEntry
import com.renritix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lets the user pick a DNS server: the default servers of the kind chosen in the spinner and the
 * user's own servers are listed as radio buttons.
 */
class ServerChoosalDialog(
    context: Context,
    private val servers: List<ServerEntry<*>>,
    val userConfig: List<DnsServerConfig>,
    private val selected: ServerEntry<*>?
) : AppCompatDialog(context) {
    /**
     * Loading runs on the Default dispatcher, off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var loadJob: Job? = null
    /**
     * The dialog starts on the first choice, index 0.
     */
    private var choice = ChoiceMapper.fromIndex(0)
    private val root = LinearLayout(context)

    /** The default servers being listed; empty once they are in the group. */
    var defaultConfig: List<ServerEntry<*>> = emptyList()
        /**
         * Only this dialog replaces the list; callers can read it but not set it.
         */
        private set

    init {
        val spinner = Spinner(context)
        // The spinner lists every ServerChoice in enum order.
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, ServerChoice.values())
        root.orientation = LinearLayout.VERTICAL
        root.addView(spinner)
        root.addView(ProgressBar(context).apply { id = R.id.progress })
        // These ids let refreshServers and refreshSelection find the views again.
        root.addView(RadioGroup(context).apply { id = R.id.knownServersGroup })
        setContentView(root)
        SpinnerSetup(spinner, this)()
    }

    fun rootView(): View = root

    fun setChoice(choice: ServerChoice) {
        this.choice = choice
    }

    fun setKnownServers(servers: List<ServerEntry<*>>?) {
        defaultConfig = servers.orEmpty()
    }

    /** Lists the servers of the current choice again; a load still running is cancelled. */
    fun refreshServers() {
        root.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // Only servers matching the current choice are kept.
        setKnownServers(servers.filter { choice.matches(it) })
        // The earlier job is handed to addKnownServers rather than cancelled here. It must be read
        // before loadJob is overwritten.
        val previous = loadJob
        loadJob = scope.launch { addKnownServers(previous, this@ServerChoosalDialog, null) }
    }

    fun createServerButton(server: ServerEntry<*>): RadioButton =
        RadioButton(context).apply {
            text = server.name
            // The tag holds the server, so refreshSelection can match a button to the selected
            // entry.
            tag = server
        }

    /**
     * User servers get the same kind of button as the defaults, labelled from their server
     * information.
     */
    fun createUserButton(config: DnsServerConfig): RadioButton = createServerButton(config.serverInformation)

    /** Checks the button of the selected server, if it is listed. */
    fun refreshSelection() {
        val group = root.findViewById<RadioGroup>(R.id.knownServersGroup)
        for (i in 0 until group.childCount) {
            val button = group.getChildAt(i) as RadioButton
            // Matching uses equality, not identity. With no match the group is left as it is.
            if (button.tag == selected) group.check(button.id)
        }
    }
}
