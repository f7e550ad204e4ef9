/*
 * Sits between the UI and a DnsRepository. Most methods launch a coroutine on Dispatchers.Main
 * that calls one repository method and passes each Resource it reports to the caller's listener.
 * Results come back only through these listeners, apart from the server list, which
 * getAllServerFromDb also posts into serverListLiveData for observers. All launched work is a
 * child of one Job, so clearing the view model cancels it at once. The methods that call the
 * repository directly (the device-token ones, getServerListRtt and setActiveServer) run on the
 * calling thread and are not tied to that Job.
 */
package v8

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renritix.sdns.data.entity.DnsServer
import resource.Resource
import app.dashboard.repository.DnsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class DnsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application's context, not an activity's, is kept here and handed to the repository.
     */
    private val context: Context = this.getApplication<Application>().applicationContext
    /**
     * A plain Job, not a SupervisorJob, so a child that fails with an exception cancels this job,
     * its sibling coroutines and every later launch in scope.
     */
    private val job: Job = Job()
    /**
     * A getter, so each read builds a new context from the same job and Dispatchers.Main; it is
     * read only once, when scope is built.
     */
    val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * The scope is built once, so every launch below starts on Dispatchers.Main as a child of job.
     * onCleared cancels job, which stops all of them together.
     */
    private val scope = CoroutineScope(coroutineContext)
    /**
     * Created once per view model, and every method below reaches stored or fetched data only
     * through it.
     */
    private var repository: DnsRepository = DnsRepository(context)
    /**
     * Has no value (null) until getAllServerFromDb succeeds at least once; after that it holds the
     * latest list posted there.
     */
    private val serverListLiveData = MutableLiveData<ArrayList<DnsServer>>()

    /**
     * Returns the mutable instance itself, so any holder can also post into it and every observer
     * sees that value.
     */
    fun getServerListLiveData(): MutableLiveData<ArrayList<DnsServer>> = serverListLiveData

    /**
     * Runs on the calling thread with no coroutine, and the token goes to the repository exactly
     * as given.
     */
    fun setDeviceToken(deviceToken: String) {
        repository.saveDeviceToken(deviceToken)
    }

    fun getDeviceToken(): String {
        return repository.getDeviceToken()
    }
    fun setDeviceTokenSent(isDeviceTokenSent: Boolean) {
        repository.saveDeviceTokenSent(isDeviceTokenSent)
    }

    /**
     * Hands the listener to the repository as it is, without the when relay the methods below use,
     * so the repository alone decides which Resource values reach it.
     */
    fun addCustomServer(dns: DnsServer, listener: (Resource<String>) -> Unit) {
        scope.launch {
            repository.addCustomServerToDb(dns, listener)
        }
    }

    fun deleteCustomServer(key: String, listener: (Resource<String>) -> Unit) {
        scope.launch {
            repository.deleteCustomServerToDb(key) {
                // Each of the three cases is passed to the listener unchanged, so the caller sees
                // exactly the sequence the repository reports. Loading is matched by equality, not
                // with is, because it is a single object.
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * Same relay as deleteCustomServer, typed for one DnsServer; nothing is cached here, so each
     * call asks the repository again.
     */
    fun getActiveServer(listener: (Resource<DnsServer>) -> Unit) {
        scope.launch {
            repository.getActiveServer {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    fun getAllServerFromDb(listener: (Resource<ArrayList<DnsServer>>) -> Unit) {
        scope.launch {
            // Passes true here, unlike getServerList, which passes its own flag on. Only this path
            // refreshes serverListLiveData.
            repository.getServerList(true) {
                when (it) {
                    is Resource.Success -> {
                        // postValue queues the update to the main thread, so if two successes
                        // arrive before it runs, observers get only the later list. The listener
                        // is called right after queuing and may run before observers see the list.
                        serverListLiveData.postValue(it.data)
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * Has the same shape as getDnsServerApi, getRenriTixServerApi and getSecureDohDnsServerApi:
     * launch in scope, then relay a Resource<Array<String>> unchanged.
     */
    fun getDnsDohServerApi(listener: (Resource<Array<String>>) -> Unit) {
        scope.launch {
            repository.getDnsDohServerApi {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }
    /**
     * Differs from getDnsDohServerApi only in the repository method it calls.
     */
    fun getDnsServerApi(listener: (Resource<Array<String>>) -> Unit) {
        scope.launch {
            repository.getDnsServerApi {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * Same relay again, for the repository's getRenriTixServerApi.
     */
    fun getRenriTixServerApi(listener: (Resource<Array<String>>) -> Unit) {
        scope.launch {
            repository.getRenriTixServerApi {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * Last of the four string-array relays, calling getSecureDohDnsServerApi.
     */
    fun getSecureDohDnsServerApi(listener: (Resource<Array<String>>) -> Unit) {
        scope.launch {
            repository.getSecureDohDnsServerApi {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * isFromSpeedTest defaults to false and is passed on as it is. Results only reach the listener
     * and are never posted to serverListLiveData.
     */
    fun getServerList(isFromSpeedTest: Boolean = false, listener: (Resource<ArrayList<DnsServer>>) -> Unit) {
        scope.launch {
            repository.getServerList(isFromSpeedTest) {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * type goes to the repository unchecked, so how an empty or unknown type is handled is decided
     * there.
     */
    fun getServerListByType(type: String, listener: (Resource<ArrayList<DnsServer>>) -> Unit) {
        scope.launch {
            repository.getServerListByType(type) {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    fun getServerListRtt(dnsList: ArrayList<DnsServer>?, listener: (Resource<ArrayList<DnsServer>>) -> Unit) {
        // Not launched in scope, so onCleared does not cancel it. A null list becomes an empty
        // ArrayList, so the repository never receives null.
        repository.getServerListRtt(dnsList ?: ArrayList(), listener)
    }

    /**
     * Each Resource carries a single DnsServer, unlike getServerListRtt, whose listener takes the
     * whole list.
     */
    fun getServerListRttIndividual(dnsList: ArrayList<DnsServer>, listener: (Resource<DnsServer>) -> Unit) {
        scope.launch {
            repository.getServerListRttIndividual(dnsList) {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    fun getServerSpeed(dnsServer: DnsServer, listener: (Resource<DnsServer>) -> Unit) {
        scope.launch {
            // Calls the repository's getSingleRtt for the one server and relays each result
            // unchanged.
            repository.getSingleRtt(dnsServer) {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    fun setActiveServer(dnsServer: DnsServer) {
        // Saves on the calling thread and reports nothing; the variant below calls
        // saveDnsServerAndNotify inside scope and reports back through a listener.
        repository.saveDnsServer(dnsServer)
    }

    /**
     * The listener receives Resource<Array<String>>, not the saved DnsServer, relayed unchanged
     * from saveDnsServerAndNotify.
     */
    fun setActiveServerWithResult(dnsServer: DnsServer, listener: (Resource<Array<String>>) -> Unit) {
        scope.launch {
            repository.saveDnsServerAndNotify(dnsServer) {
                when (it) {
                    is Resource.Success -> {
                        listener.invoke(it)
                    }
                    is Resource.Error -> {
                        listener.invoke(it)
                    }
                    Resource.Loading -> {
                        listener.invoke(it)
                    }
                }
            }
        }
    }

    /**
     * Read straight from the repository on the calling thread; it is the counterpart of
     * setDeviceTokenSent.
     */
    fun isDeviceTokenSent(): Boolean =
        repository.isDeviceTokenSent()

    /** Launches still pending or suspended are cancelled, so they call no listener of a closed screen. */
    override fun onCleared() {
        // After this the scope stays cancelled, so any later scope-based call starts a coroutine
        // that never runs its body, and its listener is never called.
        job.cancel()
    }

    companion object
}
