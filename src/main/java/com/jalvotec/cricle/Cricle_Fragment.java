/*
 * Shows a scrolling list of posts, using the local database as the only source of what is
 * displayed. Each fetch runs on a new worker thread. It posts paging and device parameters to the
 * server, stores each returned record through DBManager.Add_Publish, then re-reads the whole table
 * with Get_Publish and sends that snapshot to mHandler, which replaces the adapter's list. On
 * every failure path (no network, an empty or error reply, bad JSON) the stored rows are shown
 * instead. The Locked flag lets one fetch run at a time. The publish button opens the image picker
 * only when a stored UnionID exists; otherwise it prompts for login.
 */
package com.jalvotec.cricle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalvotec.MainTabActivity;
import com.jalvotec.util.AutoListView;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.jalvotec.util.select_more_imgs.imageloader.SelectedImgsActivity;
import com.galdeno.DBManager;
import com.valvitra.guard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cricle_Fragment extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    private AutoListView listview;
    private ListItemAdapter adapter;
    private View rootView;
    protected static final String TAG = "Cricle_Fragment";
    /**
     * Set to this fragment the first time its view is built; it is public static, so it can be
     * reached without holding a fragment reference.
     */
    public static Cricle_Fragment _instance = null;

    private ArrayList<CricleItemEntity> itemEntities;
    private ImageButton ImgBtn_Publish, ImgBtn_Clear, BtnReload;
    private DBManager dbManager;

    /**
     * True while a worker thread is talking to the server. It is set on the calling thread when a
     * fetch starts; every fetch entry point checks it and drops the call if it is set.
     */
    volatile boolean Locked = false;
    /**
     * Page requested by load-more. It is incremented before each accepted load-more, so the first
     * one asks for page 1. Refresh, reload and publish pass 0 directly and leave this value as it
     * is.
     */
    private int myPage = 0;

    /**
     * Values of Message.what that mHandler.handleMessage switches on.
     */
    private static final int Publish_Error = -1;
    private static final int Load_From_SQLite = 0;
    private static final int Init_Start = 2;
    private static final int Init_Down = 3;
    private static final int Load_More_Finish = 4;
    private static final int Load_Data_Over = 5;
    private static final int Detailed_Pic = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 防止加载fragment时出现重复加载
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Runs only once per fragment instance, when rootView is still null.
            _instance = this;
            rootView = inflater.inflate(R.layout.cricle_activity, container, false);

            ImgBtn_Publish = (ImageButton) rootView.findViewById(R.id.imgBtn_publish);
            ImgBtn_Publish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Keys.WeiXin_UnionID = Keys.Get_Preference(getActivity(), "UnionID");
                    Log.e(TAG, "Keys.WeiXin_UnionID = " + Keys.WeiXin_UnionID);

                    // A null or empty UnionID preference leads to the login dialog; any other
                    // value opens the image picker with an empty bundle.
                    if (Keys.WeiXin_UnionID != null && !Keys.WeiXin_UnionID.equals("")) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SelectedImgsActivity.class);
                        Bundle bundle = new Bundle();
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        AlertDialog.Builder Builder_Finish = new AlertDialog.Builder(getActivity());
                        Builder_Finish.setIcon(R.drawable.weixin_icon_48);
                        Builder_Finish.setTitle("提示");
                        Builder_Finish.setMessage("首次发表，请先登录微信~~");
                        Builder_Finish.setPositiveButton("登录微信", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // SendAuth returning false leads to the toast instead of the login
                                // flow.
                                if (!Keys.SendAuth(getActivity())) {
                                    Toast.makeText(getActivity(), "您的手机还没有安装微信", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        Builder_Finish.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(getActivity(), "未登录微信，暂时不能发茶友圈", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Builder_Finish.show();
                    }
                }
            });

            ImgBtn_Clear = (ImageButton) rootView.findViewById(R.id.imgBtn_clear);
            ImgBtn_Clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "调起微信登录授权");
                    // Unlike the publish dialog, this ignores SendAuth's result.
                    Keys.SendAuth(getActivity());
                }
            });

            BtnReload = (ImageButton) rootView.findViewById(R.id.imgBtn_reload);
            BtnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reload button checks Locked itself so it can skip the toast when a fetch
                    // is already running.
                    if (Locked) {
                        Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
                    } else {
                        Log.i(TAG, "刷新数据");
                        Toast.makeText(getActivity(), "刷新数据，请稍后...", Toast.LENGTH_SHORT).show();
                        okHttp_Get_Cricle("Login", URLs.Master_Server, 0);
                    }
                }
            });

            listview = (AutoListView) rootView.findViewById(R.id.listview);

            itemEntities = new ArrayList<CricleItemEntity>();
            adapter = new ListItemAdapter(getActivity(), itemEntities);
            listview.setAdapter(adapter);

            listview.setOnRefreshListener(this);
            listview.setOnLoadListener(this);

            dbManager = new DBManager(getActivity());
            // The stored rows are queued for display before the network fetch starts, so the list
            // shows the cached posts while the server is being asked.
            Message msg = mHandler.obtainMessage();
            msg.what = Load_From_SQLite;
            msg.obj = dbManager.Get_Publish();
            mHandler.sendMessage(msg);

            // Locked is cleared before this first fetch so that okHttp_Get_Cricle does not drop
            // the call.
            Locked = false;
            okHttp_Get_Cricle("Login", URLs.Master_Server, 0);
        }
        return rootView;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Every change to itemEntities
     * and the adapter happens in handleMessage, so worker threads touch the list only through
     * messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Shows Err_Msg from the bundle built in Publish_Error.
                case Publish_Error:
                    Bundle msgBundle = msg.getData();
                    int Err_Code = msgBundle.getInt("Err_Code");
                    String Err_Msg = msgBundle.getString("Err_Msg");
                    Toast.makeText(getActivity(), Err_Msg, Toast.LENGTH_SHORT).show();
                    break;

                // Replaces the whole list with the database snapshot in msg.obj. It ends both the
                // refresh and the load indicators, because every fetch outcome except an empty
                // page ends up here.
                case Load_From_SQLite:
                    List<CricleItemEntity> result = (List<CricleItemEntity>) msg.obj;
                    Log.i(TAG, "Load_From_SQLite:" + result.size() + "条记录");
                    itemEntities.clear();
                    adapter.notifyDataSetChanged();
                    itemEntities.addAll(result);
                    listview.onRefreshComplete();
                    listview.onLoadComplete();
                    adapter.notifyDataSetChanged();
                    break;

                // Sent when the server returns an empty Publish array, meaning the requested page
                // lies past the last record.
                case Load_Data_Over:
                    Log.i(TAG, "收到消息：Load_Data_Over，已经读取服务器全部数据");
                    listview.onLoadComplete();
                    listview.setResultSize(0);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        Log.i(TAG, "下拉刷新，从本地读取数据");
        okHttp_Get_Cricle("Login", URLs.Master_Server, 0);
    }

    @Override
    public void onLoad() {
        Log.i(TAG, "滑动到底部，从服务器读取数据");
        // A dropped call keeps the page; the running fetch ends the load indicator.
        if (!Locked) {
            okHttp_Get_Cricle("Login", URLs.Master_Server, ++myPage);
        }
    }

    /**
     * Called on the fetch worker thread with the server reply. It stores the image server address
     * in URLs.Image_Server, writes each element of Publish to the database, and queues either a
     * fresh snapshot or Load_Data_Over. For example, an array of 3 records makes 3 Add_Publish
     * calls, then one Get_Publish sent as Load_From_SQLite. Because getString and getInt throw on
     * a missing key, one bad record stops the loop: records before it stay stored, and the catch
     * shows the database as it then is.
     */
    public void Process_Cricle_Index(String sCricle_Index) {
        try {
            //解析Json数据
            JSONObject jsonobject = new JSONObject(sCricle_Index);
            URLs.Image_Server = jsonobject.getString("ImgSrv");
            Log.d(TAG, "关联的图片服务器：" + URLs.Image_Server);
            //获取发布信息JSONArray
            JSONArray Publish_Array = jsonobject.getJSONArray("Publish");
            int nArrayLen = Publish_Array.length();
            //遍历jsonArray获取JSONOBJECT对象
            for (int i = 0; i < Publish_Array.length(); i++) {
                JSONObject Publish_jsonObject = Publish_Array.getJSONObject(i);
                //取出相关字段的值
                int PublishID = Publish_jsonObject.getInt("PublishID");
                int Anonymous = Publish_jsonObject.getInt("Anonymous");
                String Head_Img = Publish_jsonObject.getString("HeadPortrait");
                String PublishType = Publish_jsonObject.getString("PublishType");
                String Phone = Publish_jsonObject.getString("Phone");
                String NickName = Publish_jsonObject.getString("NickName");
                String Mood = Publish_jsonObject.getString("Mood");
                String SubPath = Publish_jsonObject.getString("SubPath");
                String PublishTime = Publish_jsonObject.getString("PublishTime");
                String Media = Publish_jsonObject.getString("Media");
                String Media_Type = Publish_jsonObject.getString("Media_Type");

                String Province = Publish_jsonObject.getString("Province");
                String City = Publish_jsonObject.getString("City");
                String District = Publish_jsonObject.getString("District");
                // The server's Town field is passed to Add_Publish in the Street position.
                String Street = Publish_jsonObject.getString("Town");
                int Say_Good = Publish_jsonObject.getInt("Say_Good");
                int Say_Bad = Publish_jsonObject.getInt("Say_Bad");

                dbManager.Add_Publish(PublishID, PublishType, Anonymous, Head_Img, Phone, NickName,
                        Mood, SubPath, Media, Media_Type, Province, City, District, Street, PublishTime,
                        Say_Good, Say_Bad);
            }

            // An empty array is the end-of-data signal for paging, so in that case the list is
            // left unchanged.
            if (Publish_Array.length() > 0) {
                Log.i(TAG, "从服务器读取记录数:" + Publish_Array.length() + "，刷新ListView");
                Message msg = mHandler.obtainMessage();
                msg.what = Load_From_SQLite;
                msg.obj = dbManager.Get_Publish();
                mHandler.sendMessage(msg);
            } else {
                Log.i(TAG, "从服务器读取记录数:" + Publish_Array.length() + "，已经读取全部记录");
                Message msg = mHandler.obtainMessage();
                msg.what = Load_Data_Over;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e_Json) {
            Log.e(TAG, "解释文章 Json数据出错");
            e_Json.printStackTrace();
            // Any parse or storage exception still produces a Load_From_SQLite message, so the
            // list indicators are ended.
            mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Publish()).sendToTarget();
        }
    }

    /**
     * Srv_URL is not read; the request goes to URLs.Master_Server plus URLs.Tea_Cricle_URL.
     */
    public void okHttp_Get_Cricle(final String Option, final String Srv_URL, final int iPage) {
        // The check and the set below run on the calling thread before the worker starts, so a
        // second call made on that same thread while the first is running returns here.
        if (Locked) {
            Log.e(TAG, "上次网络访问还未结束，拒绝本次连接……");
            return;
        }
        Locked = true;

        //启动子线程获取茶友圈数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                //测试网络状态
                if (!URLs.isNetworkAvailable(MainTabActivity._instance.mContext)) {
                    Log.e(TAG, "无法联网！");
                    Locked = false;
                    mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Publish()).sendToTarget();
                } else {
                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("Option", Option);
                    paramsMap.put("Channel", URLs.Channel);
                    // Every parameter is sent as a string. MaxPublishID is always 0, so the page
                    // number alone selects which records come back.
                    paramsMap.put("Page", String.valueOf(iPage));
                    paramsMap.put("DeviceID", Keys.DeviceID);
                    paramsMap.put("PK_Name", Keys.PK_Name);
                    paramsMap.put("PK_Version", Keys.PK_Version);
                    paramsMap.put("PK_Code", Keys.PK_Code);
                    paramsMap.put("MaxPublishID", "0");
                    //利用OKHTTP获取网页内容
                    String Result = Utils.OkHttpPost(URLs.Master_Server + URLs.Tea_Cricle_URL, paramsMap);
                    if (Result == null || Result.equals("NetWork_Error")) {
                        // 在主线程显示提示，避免阻塞子线程
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(rootView.getContext(), "无法联网", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.e(TAG, "获取茶友圈索引：获取的数据是:" + Result);
                        // A failed request falls back to the stored rows, which also ends the
                        // refresh and load indicators.
                        mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Publish()).sendToTarget();
                    } else {
                        Process_Cricle_Index(Result);
                    }

                    // Released only after the records are written and the UI message is queued, so
                    // a new fetch cannot start while this one is still writing to the database.
                    Locked = false;
                }
            }
        }).start();
    }

    /**
     * Clears Locked before fetching page 0, so the refresh after a publish starts even if a fetch
     * is still marked as running.
     */
    public void Publish_Finish() {
        Log.i(TAG, "发布完毕，刷新茶友圈");
        Locked = false;
        okHttp_Get_Cricle("Login", URLs.Master_Server, 0);
    }

    /**
     * Sends the error through mHandler, so the toast runs on the handler's thread whichever thread
     * calls this. Locked is cleared here too.
     */
    public void Publish_Error(int Err_Code, String Err_Msg) {
        Locked = false;
        Log.i(TAG, "发布失败：" + Err_Msg);

        Message m = new Message();
        m.what = Publish_Error;
        Bundle bundle = new Bundle();//绑定数据
        bundle.putInt("Err_Code", Err_Code);
        bundle.putString("Err_Msg", Err_Msg);
        m.setData(bundle);
        mHandler.sendMessage(m);    //向Handler发送消息,更新UI
    }
}
