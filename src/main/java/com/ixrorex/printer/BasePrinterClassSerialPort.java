/*
 * Drives a serial-port printer and tracks its flow-control and status replies in static fields of
 * PrintService. The constructor registers a receive callback that sets PrintService.isFull,
 * records a status byte while getBufferState waits for one, and forwards every received chunk to
 * the supplied Handler. Print methods turn text or bitmaps into bytes through PrintService and
 * pass them to WritePackage, which splits large buffers into 500-byte chunks and waits while the
 * printer reports it is full. Status queries send the same two-byte command and read the reply
 * either through the callback or through WriteGetData. open must succeed before writes send
 * anything.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

public class BasePrinterClassSerialPort implements PrinterCommand {
    private final static String TAG = "PrinterClassSerialPort";
    public SerialPort mSerialPort = null;
    public Handler mHandler = null;
    public String device="";
    public int baudrate=115200;
    private PrintService printservice = new PrintService();
    /***
     * 构造打印机类
     * @param device 设备地址
     * @param baudrate 波特率
     * @param _mHandler handler对象，用于得到串口的返回数据
     */
    public BasePrinterClassSerialPort(String device,int baudrate,Handler _mHandler)
    {
        this.device = device;
        this.baudrate = baudrate;
        mHandler = _mHandler;
        // The path is also stored in a static field, so the last constructed instance decides its
        // value for every instance.
        SerialPortParam.Path = device;
        //创建串口
        mSerialPort = new SerialPort();
        //设置数据接收回调
        mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
            @Override
            public void onDataReceivedListener(byte[] databuffer, int size) {
                if (databuffer == null && size == 0) {
                    return;
                }
                if (size > 0) {
                    // Only the first byte of each chunk is inspected. 0x13 marks the printer
                    // buffer full and 0x11 clears it, and WritePackage waits on this flag between
                    // chunks.
                    if (databuffer[0] == 0x13) {
                        PrintService.isFull = true;
                        Log.i(TAG, "");
                    } else if (databuffer[0] == 0x11) {
                        PrintService.isFull = false;
                        Log.i(TAG, "");
                    } else if (databuffer[0] == 0x00) {
                        Log.i(TAG, "");
                    } else if (PrintService.getState) {
                        // Any other first byte is taken as the status reply only while
                        // getBufferState has a query pending. Clearing the flag stores one reply
                        // per query.
                        PrintService.getState = false;
                        PrintService.printState = databuffer[0];
                    }
                    // Every non-empty chunk, including the flow-control bytes, reaches the Handler
                    // as message 2, with the byte count in arg1 and the array as obj.
                    mHandler.obtainMessage(2, size, -1, databuffer).sendToTarget();
                }
            }
        });
    }
    /**
     * 获取打印状态(错误返回)
     * @return boolean true:可以打印  false：不可以打印
     */
    public boolean getBufferState(int count) {
        PrintService.getState = true;
        // count acts roughly as a timeout in milliseconds: each try sleeps 10 ms, so a count of
        // 1000 gives up to 100 queries.
        for(int i=0;i<count/10;i++){
            mSerialPort.WriteByteArray(new byte[] { 0x1b, 0x76 });
            // printState is filled asynchronously by the receive callback, so a reply may only be
            // seen on a later iteration.
            if (PrintService.printState == 0) {
                PrintService.getState=false;
                Log.i(TAG, "" + i);
                return true;
            }
            Log.i(TAG, "" + i);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PrintService.getState = false;
        return false;
    }
    /**
     * 打开串口
     */
    public boolean open() {
        //打开串口
        if(mSerialPort.open(device,baudrate)){
            return true;
        }
        return false;
    }

    /**
     * 关闭串口
     * @return
     */
    public boolean close() {
        //关闭串口
        return mSerialPort.closePort();
    }

    /**
     * 写入打印机
     * @param buffer
     * @return
     */
    public synchronized boolean write(byte[] buffer) {
        return WritePackage(buffer);
    }

    /**
     * 获取打印机状态，按位解析返回的状态字节
     */
    public PrinterInfo getPrinterInfo(){

        byte[] printData = new byte[] { 0x1b, 0x76 };
        PrinterInfo piInfo = new PrinterInfo();
        // The query is tried at most twice; if neither try returns bytes, the PrinterInfo comes
        // back with its default values.
        byte[] bt = mSerialPort.WriteGetData(printData);
        if(bt==null||bt.length==0){
            bt = mSerialPort.WriteGetData(printData);
        }
        if(bt!=null&&bt.length>0){
            // Shift binds tighter than &, so each line isolates one bit of the first reply byte;
            // 0x09 gives state 1 and paper 1.
            byte state = (byte) (bt[0] >> 0 & 1);//bit0：状态
            byte voltage = (byte) (bt[0] >> 1 & 1);//bit1：电压
            byte temperature = (byte) (bt[0] >> 2 & 1);//bit2：温度
            byte paper =  (byte) (bt[0] >> 3 & 1);//bit3：纸张
            piInfo.setState(state);
            piInfo.setVoltage(voltage);
            piInfo.setTemperature(temperature);
            piInfo.setPaper(paper);
        }
        return piInfo;

    }
    // 将状态字节映射为结果码，无返回或未知状态时为-1
    public int getPrinterInfo1(){
        byte[] bt ;
        int result = -1;
        for(int i=0;i<5;i++){
            bt= mSerialPort.WriteGetData(new byte[]{ 0x1b, 0x76 });
            if(bt!=null&& bt.length>0){
                // Setting i to 5 ends the loop after the first non-empty reply; empty replies are
                // retried up to 5 times, 10 ms apart.
                i = 5;
                byte state = bt[0];
                switch (state){
                    case 0:result = 0;
                        break;
                    case 1:result = 1;
                        break;
                    case 8:result = 3;
                        break;
                    case 16:result = 2;
                        break;
                    // 24 is bits 3 and 4 together, which maps to 4 rather than to 2 or 3.
                    case 24:result = 4;
                        break;
                }
            }else{
                SystemClock.sleep(10);
            }
        }
        return result;
    }
    /**
     * 写入串口
     * @param buffer
     * @return
     */
    private  static final Object lock1 = new Object();
    /**
     * Holds both the instance monitor and a static lock, so writes from all printer instances on
     * any port go out one at a time. Returns false only when the port is closed.
     */
    private synchronized boolean WritePackage(byte[] buffer) {
        synchronized (lock1) {
            int dataLen = 500;
            if (!mSerialPort.isOpen) {
                return false;
            }
            if (buffer.length <= dataLen) {
                mSerialPort.WriteByteArray(buffer);
                return true;
            }
            // For example, 1200 bytes go out as 500, 500 and 200. After each chunk it waits up to
            // 500 times 10 ms for the full flag to clear, then sends the next chunk even if the
            // flag is still set.
            for (int k = 0; k < buffer.length; k += dataLen) {
                byte[] btPackage = new byte[dataLen];
                if (buffer.length - k < dataLen) {
                    btPackage = new byte[buffer.length - k];
                }
                System.arraycopy(buffer, k, btPackage, 0, btPackage.length);
                mSerialPort.WriteByteArray(btPackage);
                SystemClock.sleep(10);
                for (int j = 0; j < 500; j++) {// 5s超时
                    if (PrintService.isFull) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Log.e(TAG,e.getMessage());
                        }
                    } else {
                        break;
                    }
                }
            }
            return true;
        }
    }
    /**
     * 获取打印状态
     * @return
     */
    private boolean getPrintState() {
        for (int i = 0; i < 300; i++) {// 超时3s
            if (!getPrintFree()) {
                SystemClock.sleep(10);
            } else {
                return true;
            }
        }
        return true;
    }
    /**
     * 查询是否打印完毕
     * @return
     */
    private boolean getPrintFree() {
        byte[] printData = new byte[] { 0x1b, 0x76 };
        byte[] bt = mSerialPort.WriteGetData(printData);
        if (bt != null && bt.length > 0) {
            // Free means the first reply byte is exactly 0.
            if (bt[0] == 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * 打印文字
     * @param textStr (ascii形式的)
     * @return
     */
    public boolean printText(String textStr) {
        // Returns false only when the serial port is closed, as do the other print methods.
        byte[] buffer = printservice.getText(textStr);
        return write(buffer);
    }
    /**
     * 打印图片
     * @param bitmap
     * @return
     */
    public boolean printImage(Bitmap bitmap) {
        byte[] buffer = printservice.getImage(bitmap);
        return write(buffer);
    }
    /**
     * 打印uniCode
     * @param textStr
     * @return
     */
    public boolean printUnicode(String textStr) {
        byte[] buffer = printservice.getTextUnicode(textStr);
        return write(buffer);
    }
}
