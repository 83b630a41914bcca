/*
 * Wraps a native library that turns raw capture data into BVH motion files and computes golf swing
 * parameters from them. createBvhFile and createBvhFileWithByte pass the input bytes to the native
 * GetBvhInfo, write the returned bytes to a fresh output file, and report the outcome as an
 * integer code in a BvhResult. The byte variant also asks the media scanner to index the new file.
 * getGolfSwingParamFromBvhFile reads a BVH text file back and flattens its motion rows into a
 * double array. It turns the event times held in a BvhResult into frame indexes and hands both to
 * the native analyzer, with the shared mBvhValueList field as the buffer between parsing and
 * analysis.
 */
package ca.com.quaneza;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class BVHManager {
    static {
        // Runs once, when the class is first initialized; every native method below needs this
        // library, so if it cannot be loaded the class cannot be used at all.
        System.loadLibrary("BVH");
    }

    /**
     * Used only by createBvhFileWithByte, to request the media scan and send the broadcast after
     * writing.
     */
    private Context mContext;
    private final String TAG = "BVHManager";
    /**
     * Scratch buffer shared across calls: getGolfSwingParamFromBvhFile clears it, then appends the
     * values ten per row in file order.
     */
    private ArrayList<Double> mBvhValueList = new ArrayList<>();
    /**
     * Result codes stored into BvhResult: 0 success, 1 null argument, 2 missing input or failed
     * read, delete or write, 3 null or empty output from the native conversion.
     */
    private int success = 0;
    private int param_err = 1;
    private int file_err = 2;
    private int math_err = 3;

    public BVHManager(Context context) {
        mContext = context;
    }

    public native double[] AnalyzeSwingParamFromBvh(double[] bvh, double sample_rate,
                                                           int addressframe, int topframe, int downframe, boolean lefty);
    public native void CreateBVH(String tcpdata_path, String bvh_path);
    /**
     * Both create methods call this with the whole input and the caller's BvhResult; they treat a
     * null or zero-length return as a conversion failure.
     */
    public native byte[] GetBvhInfo(byte[] bvh, BvhResult result);

    /**
     * Each failure returns at once with its code, except write errors, which set file_err and fall
     * through to the close step.
     */
    public BvhResult createBvhFile(String f_in_path, String f_out_path) {
        BvhResult result = new BvhResult();

        if(f_in_path == null || f_out_path == null) {
            result.setResult(param_err);
            return result;
        }

        File file = new File(f_in_path);
        if (file.exists() == false) {
            result.setResult(file_err);
            return result;
        }

        int Len = (int) file.length();
        byte[] f_in = new byte[Len];

        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(f_in, 0, Len);
            bis.close();
        } catch (FileNotFoundException e) {
            result.setResult(file_err);
            return result;
        } catch (IOException e) {
            result.setResult(file_err);
            return result;
        }

        byte[] f_out = GetBvhInfo(f_in, result);
        if (f_out == null || f_out.length == 0) {
            result.setResult(math_err);
            return result;
        }

        // Success is recorded before writing, so only the write path can still change it to
        // file_err.
        result.setResult(success);

        FileOutputStream fos = null;

        try {
            file = new File(f_out_path);
            // An existing output file is deleted first; if deletion fails the method returns
            // file_err and writes nothing.
            if (file.exists() == true) {
                boolean delResult = file.delete();
                if (delResult == false) {
                    result.setResult(file_err);
                    return result;
                }
            }

            fos = new FileOutputStream(file);
            fos.write(f_out);
            fos.flush();

        } catch (FileNotFoundException e) {
            result.setResult(file_err);
        } catch (UnsupportedEncodingException e) {
            result.setResult(file_err);
        } catch (IOException e) {
            result.setResult(file_err);
        } finally {
            // Errors while closing are ignored and do not change the code already set.
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch(IOException e2) {
            }
        }

        return result;
    }

    /**
     * Follows the same steps as createBvhFile but starts from bytes in memory, so no input-file
     * checks run, and after the write it asks for a media scan.
     */
    public BvhResult createBvhFileWithByte(byte[] f_in, String f_out_path) {
        BvhResult result = new BvhResult();
        File file;

        if(f_in == null || f_out_path == null) {
            result.setResult(param_err);
            return result;
        }

        byte[] f_out = GetBvhInfo(f_in, result);
        if (f_out == null || f_out.length == 0) {
            result.setResult(math_err);
            return result;
        }

        result.setResult(success);

        FileOutputStream fos = null;

        try {
            file = new File(f_out_path);
            if (file.exists() == true) {
                boolean delResult = file.delete();
                if (delResult == false) {
                    result.setResult(file_err);
                    return result;
                }
            }

            fos = new FileOutputStream(file);
            fos.write(f_out);
            fos.flush();

            // MediaScanner와 broadcast을 이용해서 안드로이드 기기에 설치되어 있는 갤러리를 갱신
            MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        } catch (FileNotFoundException e) {
            result.setResult(file_err);
        } catch (UnsupportedEncodingException e) {
            result.setResult(file_err);
        } catch (IOException e) {
            result.setResult(file_err);
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch(IOException e2) {
            }
        }

        return result;
    }

    /**
     * Returns null when the file is missing, no "Frame Time:" line appears, a motion row lacks
     * exactly ten fields, the analyzer returns an empty array, or any exception occurs; errors are
     * logged, never thrown.
     */
    public GolfSwingParam getGolfSwingParamFromBvhFile(String f_in_path, BvhResult result, int golfer_id, int swing_id) {

        FileReader fr = null;
        BufferedReader br = null;
        GolfSwingParam golf_swing_result = null;
        String line = null;
        boolean ret = false;

        mBvhValueList.clear();

        try {
            File file = new File(f_in_path);
            if (file.exists() == false)
                return null;

            fr = new FileReader(file);
            br = new BufferedReader(fr);

            int line_cnt;
            // 헤더 영역(HEADER, ROOT~ labeled by ":" in BVH )을 skip
            while ((line = br.readLine()) != null)
                if (line.startsWith("Frame Time:") == true) {
                    ret = true;
                    break;
                }

            if (ret == true) {
                StringTokenizer tok;
                String value_str;
                int col;
                line_cnt = 1;
                while ((line = br.readLine()) != null) {
                    tok = new StringTokenizer(line, "\t");
                    int n = tok.countTokens();
                    // Each row after the header must split into exactly ten tab-separated fields;
                    // any other count, a blank line included, stops reading and cancels the
                    // analysis.
                    if (n != 10) {
                        ret = false;
                        break;
                    }
                    // Log prefix with a right-aligned row counter, e.g. row 1 gives "   1: ".
                    value_str = String.format("%4d", line_cnt++) + ": ";
                    for (col = 0; col < 10; col++) {
                        Double dval;

                        // A field that is not a number throws NumberFormatException, which the
                        // Throwable handler catches, so the method returns null.
                        dval = Double.valueOf(tok.nextToken());
                        mBvhValueList.add(dval);
                        value_str += String.format("%g", dval) + ", ";
                    }
                    Log.d(TAG, value_str);
                }
            }

            if (ret == true) {
                double[] bvh;
                int i, n;
                // 5000 us per frame, i.e. 200 frames per second
                int frame_sample_us = 5000;

                // Row-major copy: value col of row r (both from 0) lands at index r*10+col, e.g.
                // row 2 column 3 at index 23.
                bvh = new double[mBvhValueList.size()];
                n = bvh.length;
                for (i = 0; i < n; i++)
                    bvh[i] = mBvhValueList.get(i).doubleValue();

                int addressframe;
                int topframe;
                int downframe;

                // Without a BvhResult all three frames are -1 and handedness is false.
                if(result == null) {
                    addressframe = -1;
                    topframe = -1;
                    downframe = -1;
                } else {
                    // Integer division truncates: addressTimeUs 1,250,000 with startPos 250,000
                    // gives 1,000,000 / 5000 = frame 200.
                    addressframe = (result.getAddressTimeUs() - result.getStartPos()) / frame_sample_us;
                    topframe = (result.getTopTimeUs() - result.getStartPos()) / frame_sample_us;
                    downframe = (result.getFollowTimeUs() - result.getStartPos()) / frame_sample_us;
                }

                // The rate 200.0 must match frame_sample_us (1,000,000 / 5000 = 200 frames per
                // second), or the frame indexes and the rate passed here will not agree.
                double[] params = AnalyzeSwingParamFromBvh(bvh, 200.0, addressframe, topframe, downframe, result != null && result.isLefty());
                // A null array would throw here and end in the Throwable handler, also giving
                // null.
                if (params.length == 0)
                    Log.d(TAG, "AnalyzeSwingParamFromBvh() error !!");
                else {
                    Log.d(TAG, "GetAnalyzedParams() completed.");
                    golf_swing_result = new GolfSwingParam(params, golfer_id, swing_id);
                    Log.d(TAG, "GolfSwingParam() completed.");
                }
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "getGolfSwingParamFromBvhFile() file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "getGolfSwingParamFromBvhFile() read error", e);
        } catch (Throwable e) {
            Log.e(TAG, "getGolfSwingParamFromBvhFile() failed", e);
        } finally {
            try {
                // The BufferedReader is closed before the FileReader it wraps; each close has its
                // own try so one failure does not skip the other.
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
            try {
                if (fr != null)
                    fr.close();
            } catch (IOException e) {
            }
        }

        return golf_swing_result;
    }
}
