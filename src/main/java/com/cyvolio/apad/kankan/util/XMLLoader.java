/*
 * Fetches a document through URLLoader, parses it with SAX into a caller-supplied
 * XMLLoaderHandler, and returns the handler's getInfo result along with the caller's what code.
 * load records the request in fields and starts the fetch. The finish callback then runs parser,
 * which reads those fields to find the handler and the receiver. The result goes to the listener
 * when one was given, and otherwise is sent as a Message to the Android Handler.
 */
package com.cyvolio.apad.kankan.util;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 加载电影URL信息。
 * 使用{@link #load(String, XMLLoaderHandler, OnLoadXMLCompletedListener, int)}开启
 * 动态加载，当读取xml结束时通知listener。
 */
public class XMLLoader {
    private static final String TAG = "XMLLoader";
    
    /**
     * These fields belong to the most recent load call; parser reads them when the fetch finishes.
     */
    private XMLLoaderHandler mHandler;
    private String mUrl;
    private OnLoadXMLCompletedListener mOnLoadXMLCompletedListener;
    private Handler mHListener;
    private int mWhat;
    
    public interface OnLoadXMLCompletedListener {
        void onLoadXMLCompleted(Object info, int what);
    }

    public void load(String url, XMLLoaderHandler handler,
            final OnLoadXMLCompletedListener listener, int what) 
    {
        mUrl = url;
        mHandler = handler;
        mOnLoadXMLCompletedListener = listener;
        mWhat = what;
        Util.log(TAG,"" +  mUrl);
        URLLoader loader = new URLLoader();
        loader.loadUrl(url, new URLLoader.OnLoadFinishedListener() {
            @Override
            public void onFinish(InputStream in) {
            	Util.log(TAG, "loadUrl finished:"+mUrl);
                parser(in);
            }
        });
    }
    public void load(String url, XMLLoaderHandler handler,
            final Handler hlistener, int what) 
    {
        mUrl = url;
        mHandler = handler;
        // Clearing the listener makes parser deliver through hlistener instead.
        mOnLoadXMLCompletedListener = null;
        mHListener = hlistener;
        mWhat = what;
        Util.log(TAG,"" +  mUrl);
        URLLoader loader = new URLLoader();
        loader.loadUrl(url, new URLLoader.OnLoadFinishedListener() {
            
            @Override
            public void onFinish(InputStream in) {
                parser(in);
            }
        });
    }

    private void parser(InputStream in) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        Object obj = null;
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // do not resolve external entities; ignored if the parser does not support it
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            xmlReader.setContentHandler(mHandler);
            xmlReader.parse(new InputSource(in));
            // If parsing throws, this line is skipped and obj stays null; the receiver is still
            // called and must accept null.
            obj = mHandler.getInfo();
            Util.log(TAG, "[parser] obj = " + obj);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
        if (null != mOnLoadXMLCompletedListener) {
            mOnLoadXMLCompletedListener.onLoadXMLCompleted(obj, mWhat);
        } else {
            // The message carries the what code and the result, and is handled on the Handler's
            // own thread.
            Message msg = mHListener.obtainMessage(mWhat);
            msg.obj = obj;
            msg.sendToTarget();
        }
    }
}
