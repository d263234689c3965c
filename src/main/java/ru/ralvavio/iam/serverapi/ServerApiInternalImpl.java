/*
 * Sends the app's POST requests to a backend node taken from a list that master hosts serve, and
 * looks for another node when a node stops giving usable answers. Each public API method builds
 * RequestParams, usually with client_id and the device fields from addOsVersionLocation, and calls
 * makeRequest, which posts to the node saved in the CURRENT_NODE pref. processResponse passes a
 * response to the caller only when its JSON status code is in CODES_TO_IGNORE. Otherwise
 * addCallback queues the request on a SearchingThread and blocks until that search ends. The
 * search loads or refreshes the node list, probes nodes in turn, saves the first working one and
 * then runs every queued callback under searchLock.
 */
package ru.ralvavio.iam.serverapi;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.torvebex.activerecord.ActiveRecordException;

import roboguice.util.Strings;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.NodeModel;
import ru.ralvavio.iam.helpers.LogHelper;

import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.services.DataUpdateService;

@Singleton
public class ServerApiInternalImpl implements ServerApiInternal {

  private static final String TAG = "-TAG- " + ServerApiInternalImpl.class.getName();
  /**
   * Index into masterNodes of the master that loadNodesList tries first. It advances after each
   * successful list load, so consecutive loads rotate across masters, and after each master that
   * fails three tries. resetNodeInfoAndSearchNode sets it back to 0.
   */
  private int currentMasterNode = 0;
  // The system property iam.master (host:port) points the master list at another host.
  private static final String[] masterNodes = System.getProperty("iam.master") != null
      ? new String[]{System.getProperty("iam.master")} : new String[]{
      "master1.backend.example",
      "master2.backend.example",
      "master3.backend.example"
  };

  /**
   * Index into nodes where probing starts. It is set from the CURRENT_NODE pref when nodes come
   * from the database (0 if that node is absent), to 0 after a fresh list load, and to the index
   * of the node found.
   */
  private int currentNode;
  /**
   * Node base URLs, each used as the prefix of a request URL. Both the search thread and the
   * list-load response handler write to it. loadNodesList clears it before each try, and
   * SearchingThread restores the old content when a load fails.
   */
  private List<String> nodes = new ArrayList<>();

  /**
   * True from the moment a SearchingThread is started until it has run its callbacks. It is set
   * and cleared under searchLock, which is why a second search thread is never started while one
   * runs. makeRequest reads it without the lock.
   */
  private Boolean searchingNode = false;
  private final Object searchLock = new Object();
  /**
   * Cleared by makeRequest when no node is stored and by processResponse before it re-queues a
   * request. It is set again when a search finds a node. makeRequest joins a running search only
   * while this is false.
   */
  private boolean haveWorkingNode = true;
  /**
   * Set once the stored node table has been read without error, so later searches do not read the
   * database again.
   */
  private boolean nodesLoadedFromDb = false;

  /**
   * JSON status codes from the body's status.code that count as an answer from a working node.
   * processResponse hands such responses to the caller, and probes treat them as a working node.
   * Any other code, or a body it cannot read, sends the request into another node search.
   */
  private static final Set<Integer> CODES_TO_IGNORE = new HashSet<>();

  static {
    CODES_TO_IGNORE.add(200);
    CODES_TO_IGNORE.add(400);
    CODES_TO_IGNORE.add(401);
    CODES_TO_IGNORE.add(404);
    CODES_TO_IGNORE.add(407);
    CODES_TO_IGNORE.add(423);
    CODES_TO_IGNORE.add(426);
    CODES_TO_IGNORE.add(1010);
    CODES_TO_IGNORE.add(1011);
    CODES_TO_IGNORE.add(1012);
  }

  /**
   * Found means a node or list answered usably. NotFound means a server answered, but not usably.
   * NetworkDown covers no connection, requests barred by mayMakeRequest, a null body and host,
   * socket or timeout errors. addCallback reports NetworkDown as code -2 and NotFound as -1.
   */
  private enum NodesSearchResult {
    Found, NotFound, NetworkDown
  }

  /**
   * A request waiting on a node search. When it is first in the queue, isWorkingNode posts its
   * path and params as the probe and stores the reply body in httpResponse, so the request need
   * not be sent a second time. callback runs on the search thread while searchLock is held.
   */
  private static abstract class NodesSearchCallback<T> {

    public final RequestData<T> requestData;
    public String httpResponse;

    public NodesSearchCallback(RequestData<T> requestData) {
      this.requestData = requestData;
    }

    public abstract void callback(NodesSearchResult nodeFound);
  }

  /**
   * Queue of waiting requests. Entries are added under searchLock, and SearchingThread drains and
   * clears the queue at the end of each search. isWorkingNode reads the first entry without the
   * lock.
   */
  private List<NodesSearchCallback<?>> nodesSearchCallbacks = new ArrayList<>();

  /**
   * One node search on its own thread. updateNodesList forces a fetch of the list from the masters
   * even when nodes are already known.
   */
  private class SearchingThread extends Thread {
    private final boolean updateNodesList;

    public SearchingThread(boolean updateNodesList) {
      this.updateNodesList = updateNodesList;
    }

    @Override
    public void run() {
      LogHelper.i("server", "searchNodes");
      NodesSearchResult res = NodesSearchResult.NetworkDown;
      // Only on the first search with an empty list: the node table saved by an earlier list load
      // is read back. App opens the database elsewhere, so this thread polls every 100 ms, without
      // an upper bound, until it is open.
      if (!nodesLoadedFromDb && nodes.isEmpty()) {
        // wait until the database is ready
        while (App.activeRecordBase == null || App.database == null || !App.database.isOpen()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
          }
        }
        try {
          // Each saved NodeModel url becomes one node, in the order findAll returns them.
          List<NodeModel> list = App.activeRecordBase.findAll(NodeModel.class);
          for (NodeModel node : list) {
            nodes.add(node.url);
          }
          // Probing resumes at the node last saved as working. indexOf returns -1 when that node
          // is absent or the pref is null, and -1 is mapped to 0.
          currentNode = nodes.indexOf(Prefs.getStringProperty("CURRENT_NODE"));
          if (currentNode < 0) currentNode = 0;
          nodesLoadedFromDb = true;
        } catch (ActiveRecordException e) {
          e.printStackTrace();
        }
      }
      // The list is fetched when the caller asks for it or when neither the database nor memory
      // holds any node. The old list is copied first because loadNodesList clears nodes on each
      // try. On failure the copy is put back and the failure result kept, so a failed refresh
      // still leaves the previous nodes to probe.
      if (updateNodesList || nodes.isEmpty()) {
        List<String> stored = new ArrayList<>(nodes);
        NodesSearchResult r = loadNodesList();
        if (r != NodesSearchResult.Found) {
          res = r;
          nodes.clear();
          nodes.addAll(stored);
        } else currentNode = 0;
      }
      // Probes nodes round robin from currentNode and stops at the first that works or after one
      // full lap. Example with 3 nodes and currentNode 1: k takes 1, 2, 0, then wraps to 1, and b
      // becomes false. Each failing node costs three tries plus three 15 s pauses. If nothing
      // works, the result of the last probe is kept.
      if (!nodes.isEmpty()) {
        boolean b = true;
        int k = currentNode;
        while (b) {
          String node = nodes.get(k);
          NodesSearchResult w = isWorkingNode(node);
          if (w == NodesSearchResult.Found) {
            // With the dev-node pref set, any listed node answering makes PREFS_DEV_NODE the
            // CURRENT_NODE that makeRequest posts to. currentNode still points at the listed node
            // that answered.
            if (Prefs.getBooleanProperty("PREFS_DEV_NODE_SET")) {
              node = Prefs.getStringProperty("PREFS_DEV_NODE");
            }
            // makeRequest reads this pref to build every request URL.
            Prefs.addStringProperty("CURRENT_NODE", node);
            LogHelper.i("server", "node found " + node);
            res = NodesSearchResult.Found;
            currentNode = k;
            haveWorkingNode = true;
            DataUpdateService.lastLoadOfNodesList = System.currentTimeMillis();
            break;
          } else res = w;
          k = (k + 1) % nodes.size();
          b = k != currentNode;
        }
      }
      // Callbacks run inside the lock, so no request can join between draining the queue and
      // clearing searchingNode; a request arriving after that starts a new search. Each callback
      // from addCallback only records the result and releases a latch, so the lock is held
      // briefly.
      synchronized (searchLock) {
        LogHelper.i("server", "call callbacks");
        for (NodesSearchCallback<?> c : nodesSearchCallbacks) {
          c.callback(res);
        }
        nodesSearchCallbacks.clear();
        LogHelper.i("server", "searchNodes finished");
        searchingNode = false;
      }
    }
  }

  /**
   * Guice sets this field after the constructor has returned. addOsVersionLocation and
   * getGeoIpLocation pass it to ServerHelper.
   */
  @Inject
  private Context context;

  private AsyncHttpClient client;
  private static final String PARAM_CLIENT_ID = "client_id";

  /**
   * Timeout in milliseconds (30 s) applied to the shared client.
   */
  private static final int TIMEOUT = 30000;


  /**
   * Builds the shared HTTP client and starts a search that also reloads the node list from the
   * masters.
   */
  public ServerApiInternalImpl() {
    super();
    client = new AsyncHttpClient();
    client.setTimeout(TIMEOUT);

    startNodeSearch(true);
  }

  /**
   * False when the user is marked blocked or the app must be updated. Every network path here
   * checks it, and the search treats false the same as a network outage.
   */
  private boolean mayMakeRequest() {
    return !Prefs.getBooleanProperty("THIS_USER_BLOCKED") && !App.shouldUpdateApplication();
  }

  /**
   * Parameters for the health probe: the device fields, plus client_id only once one has been
   * stored.
   */
  private RequestParams getParamsForNodeList() {
    RequestParams params = new RequestParams();
    addOsVersionLocation(params);
    if (Prefs.containsKey(PARAM_CLIENT_ID)) {
      params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    }
    return params;
  }

  /**
   * Fetches the node list from the masters. The search thread blocks on a latch until each async
   * POST completes. Each master gets up to three tries with 15 s pauses between them, and a master
   * that fails all three is skipped. The loop ends on success or once every master has been tried.
   * Example with three masters, starting at 1: the order is 1, 2, 0. The anonymous object exists
   * so the handler methods can write res.
   */
  private NodesSearchResult loadNodesList() {
    return new Object() {
      NodesSearchResult res;

      NodesSearchResult load () {
        int first = currentMasterNode;
        do {
          int count = 0;
          while (res != NodesSearchResult.Found && count < 3) {
            count++;
            // Cleared before every try, so on success nodes holds exactly the list just received.
            nodes.clear();
            // Leaving here returns NetworkDown with nodes already cleared; SearchingThread puts
            // the old list back.
            if (!ServerHelper.hasNetworkConnection() || !mayMakeRequest()) {
              return NodesSearchResult.NetworkDown;
            }
            // The master entries hold only host[:port], so the scheme and path are added here.
            String url = "https://" + masterNodes[currentMasterNode] + "/v2/node/list";
            final RequestParams params = new RequestParams();
            addOsVersionLocation(params);
            // The latch makes this search thread wait until one of the two handler methods has
            // run.
            final CountDownLatch latch = new CountDownLatch(1);
            client.post(url, params, new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(String httpResponse) {
                LogHelper.i("server", "server success, Url = " + url + "?" + params + "\nresponse = " + httpResponse);
                if (httpResponse == null) {
                  res = NodesSearchResult.NetworkDown;
                } else {
                  // parse response
                  res = NodesSearchResult.NotFound;
                  try {
                    JSONObject result = new JSONObject(httpResponse);
                    // A 200 code inside the JSON body is required, and any parse error leaves
                    // NotFound. The received list is appended to the cleared nodes and replaces
                    // the whole NodeModel table, which a later start with an empty list reads
                    // back. Database errors are ignored and do not change the Found result.
                    if (result.getJSONObject("status").getInt("code") == 200) {
                      JSONArray response = result.getJSONArray("response");
                      Gson g = new Gson();
                      Type collType = new TypeToken<Collection<String>>() {
                      }.getType();
                      Collection<String> list = g.fromJson(response.toString(), collType);
                      nodes.addAll(list);
                      res = NodesSearchResult.Found;
                      // Success moves to the next master, so the next list load starts with a
                      // different master.
                      currentMasterNode = (currentMasterNode + 1) % masterNodes.length;
                      try {
                        App.activeRecordBase.delete(NodeModel.class, null, null);
                        NodeModel n;
                        for (String node : nodes) {
                          n = App.activeRecordBase.newEntity(NodeModel.class);
                          n.url = node;
                          n.save();
                        }
                      } catch (ActiveRecordException e) {
                      }
                    }
                  } catch (Exception e) {
                  }
                }
                latch.countDown();
              }

              @Override
              public void onFailure(Throwable ex, String response) {
                // Null bodies and host, socket or timeout errors count as network down. A body
                // with status code 426 sets the update flag in prefs and in App. From then on
                // mayMakeRequest returns false, so no further request goes out.
                if (response == null ||
                    ex instanceof UnknownHostException ||
                    ex instanceof SocketException ||
                    ex instanceof SocketTimeoutException) {
                  res = NodesSearchResult.NetworkDown;
                } else {
                  res = NodesSearchResult.NotFound;
                  try {
                    JSONObject result = new JSONObject(response);
                    if (result.getJSONObject("status").getInt("code") == 426) {
                      Prefs.addBooleanProperty("UPGRADE_APPLICATION", true);
                      App.setSouldUpdateApplication(true);
                    }
                  } catch (Exception e) {
                  }
                }
                LogHelper.d("server", "server error, Url = " + url + "?" + params + "\nresponse = " + response);
                latch.countDown();
              }
            });
            try {
              latch.await();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            // count < 3 skips the pause after the last try for this master.
            if (res != NodesSearchResult.Found && count < 3) {
              try {
                Thread.sleep(15000L);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          // After three failed tries the next master is used. The do-while ends when the index
          // wraps back to the master tried first.
          if (res != NodesSearchResult.Found) currentMasterNode = (currentMasterNode + 1) % masterNodes.length;
        } while (currentMasterNode != first && res != NodesSearchResult.Found);
        return res;
      }
    }.load();
  }

  /**
   * Probes one node with up to three blocking POSTs, pausing 15 s after every failed try,
   * including the last. If a request is waiting, the first one's path and params are posted
   * instead of the health check. Its reply is kept so addCallback can pass it to processResponse
   * without posting again. Other waiting requests are sent again through makeRequest after the
   * search.
   */
  private NodesSearchResult isWorkingNode(final String node) {
    return new Object() {
      NodesSearchResult res;

      public NodesSearchResult check() {
        int count = 0;
        // res starts as null, so the first try always runs.
        while (res != NodesSearchResult.Found && count < 3) {
          count++;
          // Without a connection, or with requests barred, the try counts as NetworkDown and still
          // waits 15 s.
          if (ServerHelper.hasNetworkConnection() && mayMakeRequest()) {
            final CountDownLatch latch = new CountDownLatch(1);
            final NodesSearchCallback<?> searchCallback = nodesSearchCallbacks.isEmpty() ? null : nodesSearchCallbacks.get(0);
            final String url = node + "/" + "v2" + (searchCallback != null ? searchCallback.requestData.urlPath : "/node/health");
            final RequestParams params = searchCallback != null ? searchCallback.requestData.params : getParamsForNodeList();
            final NodesSearchCallback<?> callback = searchCallback;
            client.post(url, params, new AsyncHttpResponseHandler() {
              @Override
              public void onSuccess(String httpResponse) {
                LogHelper.i("server", "server success, Url = " + url + "\nresponse = " + httpResponse);
                res = NodesSearchResult.Found;
                // As on a failure, a JSON status code outside CODES_TO_IGNORE means the node does
                // not work, or processResponse would search again for the same answer.
                try {
                  // A body that is not JSON, or has no status, keeps Found, so any successful HTTP
                  // reply without a readable status counts as a working node.
                  if (!CODES_TO_IGNORE.contains(new JSONObject(httpResponse).getJSONObject("status").getInt("code"))) {
                    res = NodesSearchResult.NotFound;
                  }
                } catch (Exception e) {
                }
                if (callback != null) callback.httpResponse = httpResponse;
                latch.countDown();
              }

              @Override
              public void onFailure(Throwable ex, String httpResponse) {
                LogHelper.d("server", "server error, Url = " + url + "\nresponse = " + httpResponse);
                // server responded but error occurred (status code != 200)
                if (httpResponse == null ||
                    ex instanceof UnknownHostException ||
                    ex instanceof SocketException ||
                    ex instanceof SocketTimeoutException) {
                  res = NodesSearchResult.NetworkDown;
                } else {
                  res = NodesSearchResult.NotFound;
                  try {
                    JSONObject response = new JSONObject(httpResponse);
                    int jsonCode = response.getJSONObject("status").getInt("code");
                    // An HTTP error whose JSON status code is in the set, such as 404, still
                    // counts as a working node, because processResponse would hand that same
                    // answer to the caller.
                    if (CODES_TO_IGNORE.contains(jsonCode)) {
                      res = NodesSearchResult.Found;
                    }
                  } catch (Exception e) {
                  }
                }
                latch.countDown();
              }
            });
            try {
              latch.await();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          } else {
            res = NodesSearchResult.NetworkDown;
          }
          if (res != NodesSearchResult.Found) {
            try {
              Thread.sleep(15000L);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }

        return res;
      }
    }.check();
  }

  /**
   * Makes the next probe lap start at the first node and the next list load at the first master.
   * It then starts a search without a forced list reload if none is running. With no callback,
   * nothing waits on this search.
   */
  @Override
  public void resetNodeInfoAndSearchNode() {
    currentNode = 0;
    currentMasterNode = 0;
    searchWorkingNode(null, false);
  }

  /**
   * Searches working node or starts new search if there is no active one. All callbacks added to <tt>nodesSearchCallbacks</tt>.
   * Actual retrieval of a node (if not found) occurs in a separate thread.
   *
   * @return true if callback was added
   */
  private <T> boolean searchWorkingNode(NodesSearchCallback<T> callback, boolean addOnlyIfStillSearching) {
    LogHelper.i("server", "searchWorkingNode");
    boolean ok = true;
    synchronized (searchLock) {
      // With addOnlyIfStillSearching, the callback only joins a search already running, and false
      // is returned otherwise, so makeRequest can go on and send the request itself. A null
      // callback in this mode also returns false.
      if (addOnlyIfStillSearching) {
        if (searchingNode && callback != null) {
          nodesSearchCallbacks.add(callback);
        } else ok = false;
      } else {
        // Otherwise the callback is queued, a search starts if none is running, and the result is
        // always true.
        if (callback != null) nodesSearchCallbacks.add(callback);
        if (!searchingNode) {
          searchingNode = true;
          (new SearchingThread(false)).start();
        }
      }
    }
    return ok;
  }

  @Override
  public void startNodeSearch(boolean updateNodesList) {
    LogHelper.i("server", "startNodeSearch");
    synchronized (searchLock) {
      if (!searchingNode) {
        searchingNode = true;
        (new SearchingThread(updateNodesList)).start();
      }
    }
  }

  /**
   * Adds the fields nearly every request carries: os, location as "lat,lon" from two stored floats
   * (e.g. "55.75,37.61"), version when known, the default locale's language, and uid.
   */
  private void addOsVersionLocation(RequestParams params) {
    params.put("os", ServerHelper.getOS());
    params.put("location", Prefs.getFloatProperty("loc_latitude") + "," + Prefs.getFloatProperty("loc_longitude"));

    String version = ServerHelper.getVersion(context);
    if (version != null) {
      params.put("version", version);
    }
    params.put("lang", Locale.getDefault().getLanguage());
    addMacAddress(params);
  }

  /**
   * uid is sent only when ServerHelper returns a value.
   */
  private void addMacAddress(RequestParams params) {
    String macAddr = ServerHelper.getMacAddressMd5(context);
    if (macAddr != null) {
      params.put("uid", macAddr);
    }
  }

  /**
   * Everything needed to send a request again after a node search: the path under /v2, the same
   * params object, the caller's callback and the result type. processResponse uses clazz to choose
   * between passing the raw string and the parsed JSONObject.
   */
  private static class RequestData<T> {

    public final String urlPath;
    public final RequestParams params;
    public final ServerApiInternalCallback<T> saCallback;
    public final Class<T> clazz;

    public RequestData(String urlPath,
                       RequestParams params,
                       ServerApiInternalCallback<T> saCallback,
                       Class<T> clazz) {
      this.urlPath = urlPath;
      this.params = params;
      this.saCallback = saCallback;
      this.clazz = clazz;
    }
  }

  /**
   * Makes request to server. Requests are checked for deleted nodes. If node is invalid - a new node is searched for.
   * Request retransmitted to some node if failed due to that reason.
   */
  private <T> void makeRequest(String urlPath,
                               RequestParams params,
                               ServerApiInternalCallback<T> saCallback,
                               Class<T> clazz) {
    final RequestData<T> requestData = new RequestData<>(urlPath, params, saCallback, clazz);
    // while a node search is running without a working node, join that search
    if (searchingNode && !haveWorkingNode) {
      // If the search has already ended, addCallback returns false without waiting and the request
      // is sent below. If the request joined the search, addCallback has already blocked this
      // thread until the search ended and has delivered the result.
      boolean added = addCallback(requestData, true);
      if (added) return;
    }

    if (!ServerHelper.hasNetworkConnection() || !mayMakeRequest()) {
      LogHelper.d("server", "no network connection");
      // Code -2 means no connection or requests barred, the same code addCallback uses for
      // NetworkDown.
      saCallback.callback(-2, null);
    } else {
      String current = Prefs.getStringProperty("CURRENT_NODE");
      // With no node saved yet, the request is queued on a search, which starts if needed, and
      // this thread waits for it.
      if (current == null) {
        haveWorkingNode = false;
        addCallback(requestData, false);
      } else {
        final String url = current + "/" + "v2" + urlPath;
        client.post(url, params, new AsyncHttpResponseHandler() {

          @Override
          public void onSuccess(String response) {
            LogHelper.i("server", "server success, Url = " + url + "\nresponse = " + response);
            processResponse(response, requestData);
          }

          @Override
          public void onFailure(Throwable ex, String response) {
            LogHelper.d("server", "server error, Url = " + url + "\nresponse = " + response);
            processResponse(response, requestData);
          }
        });
      }
    }
  }

  /**
   * Searches working node or starts new searching (if there is no active one). The given callback is added to searching pipeline.
   * Since at this point are no guarantees that the node was found, further processing of request result occurs in insides of
   * {@link ru.ralvavio.iam.serverapi.ServerApiInternalImpl#processResponse(String, ru.ralvavio.iam.serverapi.ServerApiInternalImpl.RequestData)}
   * method.
   * Actual retrieval of a node (if not found) occurs in a separate thread.
   *
   * @return true if request was added to a search pipeline
   */
  private <T> boolean addCallback(final RequestData<T> requestData, boolean addOnlyIfStillSearching) {
    LogHelper.i("server", "addCallback " + requestData.urlPath);
    return new Object() {
      NodesSearchResult res;
      String response;

      // The anonymous object holds res and response so the search callback can write them before
      // the latch is released.
      public boolean searchNode() {
        final CountDownLatch latch = new CountDownLatch(1);
        // This callback runs on the search thread while searchLock is held. It only records the
        // result and any probe body, then releases the latch.
        boolean added = searchWorkingNode(new NodesSearchCallback<T>(requestData) {

          @Override
          public void callback(NodesSearchResult nodeFound) {
            res = nodeFound;
            if (httpResponse != null) response = httpResponse;
            latch.countDown();
          }
        }, addOnlyIfStillSearching);
        // The caller's thread waits here for the whole search, which can take several 15 s pauses
        // per node.
        if (added) {
          try {
            latch.await();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // If this request served as the probe, its captured body goes straight to
          // processResponse. Otherwise it is posted again through makeRequest to the CURRENT_NODE
          // the search just saved.
          if (res == NodesSearchResult.Found) {
            if (response != null) {
              processResponse(response, requestData);
            } else {
              makeRequest(requestData.urlPath, requestData.params, requestData.saCallback, requestData.clazz);
            }
          } else {
            // Failure is reported as -2 for network problems and as -1 when servers answered but
            // no node worked.
            if (!ServerHelper.hasNetworkConnection() || res == NodesSearchResult.NetworkDown) {
              requestData.saCallback.callback(-2, null);
            } else {
              requestData.saCallback.callback(-1, null);
            }
          }
        }
        return added;
      }
    }.searchNode();
  }

  /**
   * Checks if client should follow by a result, or a request must be retransmitted to some other node.
   * In latter case a node may also be invalid.
   */
  private <T> void processResponse(String response, RequestData<T> requestData) {
    try {
      JSONObject json = new JSONObject(response);
      int jsonCode = json.getJSONObject("status").getInt("code");
      // Only bodies whose status.code is in the set reach the caller, with that code, as the raw
      // string or the parsed JSONObject depending on clazz; any other clazz gets no call. An
      // exception thrown by the caller's callback is logged and does not cause a retry.
      if (CODES_TO_IGNORE.contains(jsonCode)) {
        try {
          if (requestData.clazz == String.class) {
            requestData.saCallback.callback(jsonCode, (T) response);
          } else if (requestData.clazz == JSONObject.class) {
            requestData.saCallback.callback(jsonCode, (T) json);
          }
        } catch (Exception ex) {
          LogHelper.w("server", ex.toString() + " \n" + Strings.join("\n", ex.getStackTrace()));
        }
        return;
      }
    } catch (Exception e) {
      // Get of elements from null object may occur here in case no valid status returned from server.
      // Since we are working here potentially with images data, this may be not JSON.
      // Thus try to treat response as a plain string
      if (requestData.clazz == String.class && response != null) {
        // For String requests, a body that is not JSON is delivered with code 200.
        try {
          requestData.saCallback.callback(200, (T) response);
          return;
        } catch (Exception ex) {
          LogHelper.w("server", ex.toString() + " \n" + Strings.join("\n", ex.getStackTrace()));
          return;
        }
      }
      // For JSONObject requests, a null or unparsable body, as from a connection failure, falls
      // through to a retry.
      e.printStackTrace();
    }
    // Any other status code, e.g. 500, marks the node as not working. The request is then queued
    // on a new search, and the current thread waits for it.
    haveWorkingNode = false;
    addCallback(requestData, false);
  }

  @Override
  public void registerMobileClient(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/client/register";
    RequestParams params = new RequestParams();
    params.put("device", ServerHelper.getDevice());
    params.put("lang", Locale.getDefault().getLanguage());
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void searchCloseUsers(boolean inFlyMode, int page, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/search";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("page", "" + page);
    if (Prefs.containsKey("searchSex")) {
      params.put("sex", "" + Prefs.getIntProperty("searchSex"));
    }
    if (Prefs.containsKey("searchAge_f")) {
      params.put("age_min", "" + Prefs.getIntProperty("searchAge_f"));
    }
    if (Prefs.containsKey("searchAge_l")) {
      params.put("age_max", "" + Prefs.getIntProperty("searchAge_l"));
    }
    // The filter screen and restoreFilter store 0 for "not only online".
    if (Prefs.containsKey("searchOnline") && Prefs.getIntProperty("searchOnline") == 1) {
      params.put("date_la", "900");
    }
    if (inFlyMode) {
      params.put("vlocation", Prefs.getFloatProperty("PREFS_FLY_MODE_LATITUDE") + "," +
          Prefs.getFloatProperty("PREFS_FLY_MODE_LONGTITUDE"));
    }
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void deleteUser(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/user/delete";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void removeImage(String node, String image, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/img/remove";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("file", image);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void removeMutual(String node, String id, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/mutual/remove";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("id", id);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void addMutual(String node, String id, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/mutual/add";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("id", id);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void addImage(String node, InputStream file, String source, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/img/save";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("file", file, "photo.jpg", "image/jpeg");
    params.put("source", source);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void unblockUser(String node, String id, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/ban/remove";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("id", id);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getGeoIpLocation(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/user/detectlocation";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("os", ServerHelper.getOS());
    String version = ServerHelper.getVersion(context);
    if (version != null) {
      params.put("version", version);
    }
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getMyProfile(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/user/my";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void saveMyProfile(String node, Profile profile, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/user/save";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    if (profile.visible == 0 || profile.visible == 1) params.put("visible", "" + profile.visible);
    if (profile.name != null) params.put("name", profile.name);
    if (profile.sex != null) params.put("sex", "" + profile.sex);
    if (profile.about != null) params.put("about", profile.about);
    if (profile.status != null) params.put("status", profile.status);
    if (profile.lang != null) params.put("lang", profile.lang);
    if (profile.birthday != null) params.put("birthday", profile.birthday);
    if (profile.profession != null) params.put("profession", profile.profession);

    if (profile.figure != null) {
      params.put("figure", "" + profile.figure);
    } else params.put("figure", "" + 0);

    if (profile.height != null) {
      params.put("height", "" + profile.height);
    } else params.put("height", "" + 0);

    if (profile.weight != null) {
      params.put("weight", "" + profile.weight);
    } else params.put("weight", "" + 0);
    if (profile.emails != null) {
      params.put("emails", "" + profile.emails);
    }
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void sendC2dmRegistrationIdToServer(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/client/save";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    params.put("push_token", Prefs.getStringProperty("C2DM_REGISTRATION_ID"));
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void setAvatar(String node, String fileName, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/img/avatar";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("file", fileName);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getUsersByIds(String node, List<String> ids, ServerApiInternalCallback<JSONObject> saCallback) {
    if (ids.isEmpty()) {
      LogHelper.d("server", "getUsersByIds invoked with empty ids list");
      saCallback.callback(0, null);
    } else {
      String url = "/user/list";
      StringBuilder id = new StringBuilder();
      for (String i : ids) {
        id.append(",");
        id.append(i);
      }
      if (id.length() > 0) id.deleteCharAt(0);
      RequestParams params = new RequestParams();
      params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
      String sid = id.toString();
      if ("".equals(sid.trim())) {
        LogHelper.d("server", "getUsersByIds ids list = " + ids);
        LogHelper.d("server", "getUsersByIds constructed id = " + sid);
      }
      params.put("id", sid);
      addOsVersionLocation(params);
      makeRequest(url, params, saCallback, JSONObject.class);
    }
  }

  @Override
  public void addInterests(String node, Collection<String> interests, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/interest/add";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    int i = 0;
    for (String s : interests) {
      params.put("interest[" + i + "]", s);
      i++;
    }
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void removeInterests(String node, String interest, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/interest/remove";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));

    params.put("interest[0]", interest);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getTopInterests(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/interest/top";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void searchInterestsUsers(Collection<String> interests, int page, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/interest/search";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("page", "" + page);
    if (!interests.isEmpty()) {
      ArrayList<String> interestsArray = new ArrayList<>(interests);
      params.put("interests[]", interestsArray);
    }
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void saveMediaImage(InputStream file, String extension, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/media/image";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("file", file, "file." + extension);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void saveMediaAudio(InputStream file, String extension, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/media/audio";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("file", file, "file." + extension);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getNotesList(String node, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/note/list";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void setNote(String node, String userId, String note, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/note/set";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    params.put("id", userId);
    params.put("note", note);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void complain(Collection<String> usersIds, String reason, boolean ban, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/ban/report";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    StringBuilder id = new StringBuilder();
    for (String user : usersIds) id.append(",").append(user);
    if (id.length() > 0) id.deleteCharAt(0);
    params.put("id", id.toString());
    if (reason != null) params.put("reason", reason);
    params.put("ban", "" + (ban ? 1 : 0));
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getSocialAuthHtml(ServerApiInternalCallback<String> saCallback) {
    String url = "/social/auth";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, String.class);
  }

  @Override
  public void getSocialAvailable(ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/social/available";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void deleteSocialAccount(String service, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/social/remove";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("service", service);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getAuthCode(ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/client/authcode";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void authViaCode(String code, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/client/auth";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("auth_code", code);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void loadFeedList(String userId, String mid, int page, boolean preview, boolean inCircles, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/feed/list";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    String type = Prefs.getStringProperty("PREFS_FEED_FILTER_FOR_SERVER_REQUEST");
    if (mid != null) params.put("mid", "" + mid);
    if (userId != null) params.put("id", userId);
    params.put("page", "" + page);
    if (preview) params.put("preview", "1");
    if (inCircles) {
      params.put("friendly", "1");
    } else {
      if (type != null) params.put("type", "" + type);
      params.put("radius", "" + Prefs.getIntProperty("PREFS_FEED_RADIUS_VALUE"));
    }
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void loadWallFeedList(String userId, int page, boolean preview, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/feed/wall";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    if (userId != null) params.put("id", userId);
    params.put("page", "" + page);
    if (preview) params.put("preview", "1");
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void addImageUp(String node, InputStream file, String source,
                         ServerApiInternalCallback<JSONObject> saCallback) {
    // Same multipart form as addImage, sent to the feed path.
    String url = "/feed/image";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("file", file, "photo.jpg", "image/jpeg");
    params.put("source", source);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getComments(String id, String type, String userId,
                          ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/comment/list";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("user_id", userId);
    params.put("type", type);
    params.put("id", id);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getSuggestedInterests(String interest, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/interest/suggest";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("search", interest);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void sendRestMessages(Collection<String> messages, ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/messages";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    int i = 0;
    for (String m : messages) {
      params.put("message[" + i + "]", m);
      LogHelper.i("-TAG-", "--- m[" + i + "] = " + m);
      i++;
    }

    String last_id = Prefs.getStringProperty("LAST_RECEIVED_MESSAGE_ID");
    if (last_id != null) params.put("last_id", last_id);
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void logout(ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/user/logout";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void unblockAllUsers(ServerApiInternalCallback<JSONObject> saCallback) {
    String url = "/ban/removeall";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    makeRequest(url, params, saCallback, JSONObject.class);
  }

  @Override
  public void getCirclesList(Collection<String> circlesNames, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/circle/list";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    addOsVersionLocation(params);
    if (circlesNames != null) {
      params.put("name", Strings.join(",", circlesNames));
    }
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void renameCircle(String oldName, String newName, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/circle/rename";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("name", oldName);
    params.put("new_name", newName);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void deleteCircle(String name, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/circle/remove";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("name", name);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void addCircleUser(String circle_name, String user_id, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/circle/adduser";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("name", circle_name);
    params.put("id", user_id);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void deleteCircleUser(String circle_name, String user_id, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/circle/removeuser";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("name", circle_name);
    params.put("id", user_id);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void loadGiftsCatalog(ServerApiInternalCallback<JSONObject> callback) {
    String url = "/gifts/catalog";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("alt_format", "1");
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void getGifts(Collection<String> usersIds, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/gifts/list";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("id", TextUtils.join(",", usersIds));
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void makeGiftsPrivate(List<String> giftsIds, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/gifts/hide";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("id", TextUtils.join(",", giftsIds));
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void deleteGifts(List<String> giftsIds, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/gifts/delete";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("id", TextUtils.join(",", giftsIds));
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void getSocialPhotos(String networkName, int page, int previewWidth, int previewHeight, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/social/photos";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("service", networkName);
    params.put("page", "" + page);
    params.put("pre_width", "" + previewWidth);
    params.put("pre_height", "" + previewHeight);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void updateUserCircles(String userId, Collection<String> circlesNames, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/circle/updateuser";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    if (!circlesNames.isEmpty()) {
      params.put("circles", Strings.join(",", circlesNames));
    }
    params.put("id", userId);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }

  @Override
  public void pushSocialAuthToken(String socialNetwork, String token, ServerApiInternalCallback<JSONObject> callback) {
    String url = "/social/tokenauth";
    RequestParams params = new RequestParams();
    params.put(PARAM_CLIENT_ID, Prefs.getStringProperty(PARAM_CLIENT_ID));
    params.put("access_token", token);
    params.put("service", socialNetwork);
    addOsVersionLocation(params);
    makeRequest(url, params, callback, JSONObject.class);
  }
}
