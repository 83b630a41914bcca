/*
 * Reads and writes EXIF metadata in JPEG files through the Sanselan library. getDateTimeOriginal
 * turns the original capture time into epoch seconds. appendGeoTag copies a Location into the GPS
 * directory of the file's EXIF output set through the Directory helper, which replaces each tag it
 * writes. The updated image goes to a temporary file beside the source, then the source is deleted
 * and the temporary file renamed into its place. Most failures are logged and reported as 0 or
 * false rather than thrown; a null path to getDateTimeOriginal throws.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.location.Location;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class GeoTagUtil
{
	private static final String TAG = GeoTagUtil.class.getSimpleName();

	/**
	 * Returns 0 when the file is not a JPEG with metadata, lacks the tag, or cannot be read or
	 * parsed, so 0 cannot be told apart from a capture exactly at the epoch.
	 */
	public static long getDateTimeOriginal(String inFilePath)
	{
		long theDateTimeOriginal = 0;

		// This check sits before the try block, so the exception reaches the caller instead of
		// being logged.
		if (inFilePath == null)
		{
			throw new InvalidParameterException("File path is null");
		}

		try
		{
			File theFile = new File(inFilePath);

			IImageMetadata theMetadata = Sanselan.getMetadata(theFile);
			if (theMetadata instanceof JpegImageMetadata)
			{
				JpegImageMetadata theJpegImageMetadata = (JpegImageMetadata)theMetadata;

				TiffField theTiffField =
						theJpegImageMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
				if (theTiffField != null)
				{
					/* 日付時刻は JPEG 内では "YYYY:MM:DD HH:MM:SS" のような文字列で入っていて
					 * タイムゾーンが付加されていない。これを GMT として解釈し、秒単位に変換する。
					 */
					String theString = theTiffField.getStringValue();
					SimpleDateFormat theSimpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					theSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

					// Parsing gives milliseconds since the epoch in GMT, and dividing by 1000
					// truncates: a text 100 seconds after the epoch yields 100000 ms and returns
					// 100. Text that does not match the pattern throws ParseException, which the
					// catch below turns into 0.
					Date theDate = theSimpleDateFormat.parse(theString);
					theDateTimeOriginal = theDate.getTime() / 1000;

					Log.v(TAG, "Date time original: \"" + theString + "\" => long: " + theDateTimeOriginal);
				}
				else
				{
					Log.w(TAG, "\"" + theFile.getName() + "\" has no EXIF_TAG_DATE_TIME_ORIGINAL");
				}
			}
			else
			{
				Log.w(TAG, "\"" + theFile.getName() + "\" has no JpegImageMetadata");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception caught in getDateTimeOriginal: " + e);
		}

		return theDateTimeOriginal;
	}

	/**
	 * Returns true only after the rewritten file has replaced the source. Every failure before the
	 * delete returns false with the source untouched, and the finally block removes any temporary
	 * file still named.
	 */
	public static boolean appendGeoTag(String inFilePath, Location inLocation)
	{
		/*
		 * Location から、
		 * 		緯度経度
		 * 		高度
		 * 		日時
		 * 		速度
		 * 		方位
		 * 		測地系 (WGS-84)
		 * を EXIF の GPS 情報として追記する。
		 * 高度、速度、方位は Location が値を持つ場合のみ書き込む。
		 */

		boolean theResult = false;

		File theSrcFile = new File(inFilePath);
		File theTmpFile = null;
		OutputStream theOutputStream = null;
		try
		{
			JpegImageMetadata theJpegMetadata;

			try
			{
				// A file whose metadata is not JpegImageMetadata fails this cast and returns
				// false. A null result falls through to a fresh, empty output set below.
				theJpegMetadata = (JpegImageMetadata)Sanselan.getMetadata(theSrcFile);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Sanselan.getMetadata failed. " + e);
				return false;
			}

			TiffImageMetadata theTiffMetadata = null;
			if (theJpegMetadata != null)
			{
				theTiffMetadata = theJpegMetadata.getExif();
			}

			TiffOutputSet theOutputSet = null;
			if (theTiffMetadata != null)
			{
				try
				{
					// Starting from the existing EXIF output set keeps the file's other tags, so
					// only the GPS fields set below change.
					theOutputSet = theTiffMetadata.getOutputSet();
				}
				catch (Exception e)
				{
					Log.e(TAG, "tiffMetadata.getOutputSet failed. " + e);
					return false;
				}
			}
			else
			{
				theOutputSet = new TiffOutputSet();
			}

			TiffOutputDirectory theTiffOutputDirectory;
			try
			{
				theTiffOutputDirectory = theOutputSet.getOrCreateGPSDirectory();
			}
			catch (Exception e)
			{
				Log.e(TAG, "outputSet.getOrCreateGPSDirectory failed. " + e);
				return false;
			}
			// Pairs the GPS directory with its output set so each field is encoded in the set's
			// byte order.
			Directory gpsDirectory = new Directory(theOutputSet, theTiffOutputDirectory);

			// タグの書き込みは例外が発生しないことを想定している
			try
			{
				// GPS バージョンは 2.2.0.0 固定
				gpsDirectory.set(TiffConstants.GPS_TAG_GPS_VERSION_ID, new byte[]{2, 2, 0, 0});

				// 緯度の書き込み
				{
					double latitude = inLocation.getLatitude();
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
					// The sign goes into the N/S reference and the magnitude into degrees, minutes
					// and seconds. For example, −33.5 becomes "S" with 33°, 30′ and 0″.
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_LATITUDE, degreesToDMSRational(Math.abs(latitude)));
				}

				// 経度の書き込み
				{
					double longitude = inLocation.getLongitude();
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_LONGITUDE, degreesToDMSRational(Math.abs(longitude)));
				}

				// 海抜の書き込み
				if (inLocation.hasAltitude())
				{
					double altitude = inLocation.getAltitude();
					// The EXIF altitude reference is a single byte: 0 above sea level, 1 below.
					// The altitude itself is the absolute value in millimetre steps.
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_ALTITUDE_REF, new byte[]{altitude >= 0 ? (byte)0 : 1});
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_ALTITUDE, new RationalNumber[]{meterToRational(Math.abs(altitude))});
				}

				// Date, timeの書き込み
				{
					int year, month, day;
					int hour, minute, second, millisecond;

					/* UTC、ミリ秒単位の時間を Location から取得
					 * UnixTime なので、TimeZone 等を加味しなくてもよい。
					 */
					long time = inLocation.getTime();

					Calendar theCalendar = Calendar.getInstance();
					theCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
					theCalendar.setTimeInMillis(time);

					year = theCalendar.get(Calendar.YEAR);
					month = theCalendar.get(Calendar.MONTH);
					day = theCalendar.get(Calendar.DAY_OF_MONTH);
					hour = theCalendar.get(Calendar.HOUR_OF_DAY);
					minute = theCalendar.get(Calendar.MINUTE);
					second = theCalendar.get(Calendar.SECOND) * 1000;
					millisecond = theCalendar.get(Calendar.MILLISECOND);
					// Seconds and milliseconds fold into one rational over 1000. For example, 56 s
					// and 789 ms give 56789/1000 = 56.789 s.
					millisecond += second;	// ミリ秒に統一

					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_TIME_STAMP, new RationalNumber[]{
							new RationalNumber(hour, 1),
							new RationalNumber(minute, 1),
							new RationalNumber(millisecond, 1000)
					});
				}

				// 速度の書き込み
				if (inLocation.hasSpeed())
				{
					float speed = inLocation.getSpeed();	// M/S
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_SPEED_REF, "K");
					// Converts m/s to km/h (factor 3.6) with three decimals, marked by the "K"
					// reference. For example, 10 m/s gives 36000/1000; the cast truncates rather
					// than rounds.
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_SPEED, new RationalNumber[]{new RationalNumber((int)(speed * 3.6 * 1000), 1000)});
				}

				// Bearing の書き込み
				if (inLocation.hasBearing())
				{
					float bearing = inLocation.getBearing();
					if (bearing == 360.0f)
					{	// 360 度は 0 度として扱う
						bearing = 0.0f;
					}
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_TRACK_REF, "T");
					// The "T" reference marks a true-north track, stored in 1/4096-degree steps by
					// degreeToRational.
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_TRACK, new RationalNumber[]{degreeToRational(bearing)});
				}

				// 測地系の書き込み
				gpsDirectory.set(TiffConstants.GPS_TAG_GPS_MAP_DATUM, "WGS-84");

				// 日付の書き込み
				{
					String string;
					int year, month, day;

					long time = inLocation.getTime();

					Calendar theCalendar = Calendar.getInstance();
					theCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
					theCalendar.setTimeInMillis(time);

					year = theCalendar.get(Calendar.YEAR);
					month = theCalendar.get(Calendar.MONTH);
					day = theCalendar.get(Calendar.DAY_OF_MONTH);

					// Calendar.MONTH counts from 0, hence month+1. The stamp is the UTC date of
					// the fix, which can differ from the local date.
					string = String.format("%04d:%02d:%02d", year, month+1, day);
					gpsDirectory.set(TiffConstants.GPS_TAG_GPS_DATE_STAMP, string);
				}
			}
			catch (Exception e)
			{
				// Any failure while setting tags abandons the whole update before any file is
				// created or touched.
				return false;
			}

			// 書き込み先のテンポラリファイルを元ファイルと同じディレクトリに作成
			try
			{
				// Creating the temporary file in the source's directory keeps the final rename
				// within one directory. createTempFile throws when the source name is shorter than
				// three characters, and that case also ends here with false.
				theTmpFile = File.createTempFile(theSrcFile.getName(), null, theSrcFile.getParentFile());
			}
			catch (Exception e)
			{
				Log.e(TAG, "File.createTempFile failed. " + e);
				return false;
			}

			try
			{
				theOutputStream = new FileOutputStream(theTmpFile);
				theOutputStream = new BufferedOutputStream(theOutputStream);
			}
			catch (Exception e)
			{
				Log.e(TAG, "new FileOutputStream(" + theTmpFile + ") failed. " + e);
			}

			try
			{
				// Copies the source image data unchanged into the temporary stream while replacing
				// its EXIF segment with the updated output set.
				new ExifRewriter().updateExifMetadataLossless(theSrcFile, theOutputStream, theOutputSet);
			}
			catch (Exception e)
			{
				Log.e(TAG, "ExifRewriter.updateExifMetadataLossless failed. " + e);
				return false;
			}

			// From here until the rename succeeds, the image exists only under the temporary name.
			if (!theSrcFile.delete())
			{
				Log.e(TAG, "srcFile.delete failed. " + theSrcFile);
				return false;
			}

			if (!theTmpFile.renameTo(theSrcFile))
			{
				Log.e(TAG, "tmpFile.renameTo(srcFile) failed. " + theTmpFile + ", " + theSrcFile);
				// The source is already gone, so keep the rewritten copy under its temporary name.
				theTmpFile = null;
				return false;
			}

			// リネーム済みなので、後で削除しないよう null にする
			theTmpFile = null;

			theResult = true;
		}
		finally
		{
			CloseableUtil.close(theOutputStream);

			if (theTmpFile != null)	// 作成されていたら消す
			{
				if (!theTmpFile.delete())
				{
					Log.e(TAG, "tmpFile.delete failed. " + theTmpFile);
				}
			}
		}

		return theResult;
	}

	/**
	 * Expects a non-negative value, as both callers pass Math.abs. Seconds stay below 60 ×
	 * 0x1000000, about 1.0e9, so SS fits in an int.
	 */
	private static RationalNumber[] degreesToDMSRational(double inCoord)
	{
		int DD, MM, SS;

		DD = (int)Math.floor(inCoord);
		MM = (int)Math.floor((inCoord - DD) * 60d);
		// For example, 35.51 gives DD = 35 and MM = floor(0.51 × 60) = 30. The remainder of 0.01°
		// × 3600 = 36 s makes SS about 603979776, so SS / 0x1000000 ≈ 36. The cast truncates, so
		// floating-point error can leave SS one unit short.
		SS = (int)((inCoord - (DD + MM / 60d)) * 3600d * 0x1000000);

		return new RationalNumber[] {
				new RationalNumber(DD, 1),
				new RationalNumber(MM, 1),
				new RationalNumber(SS, 0x1000000)
		};
	}

	/*
	 * 現在は未使用
	 */
	private static String degreesToDMSRationalString(double inCoord)
	{
		int DD, MM, SS;

		DD = (int)Math.floor(inCoord);
		MM = (int)Math.floor((inCoord - DD) * 60d);
		SS = (int)((inCoord - (DD + MM / 60d)) * 3600d * 0x1000000);

		return DD + "/1," + MM + "/1," + SS + "/" + 0x1000000;
	}

	/**
	 * Truncates to whole millimetres, so 12.3456 m gives 12345/1000. Products beyond the int range
	 * saturate at Integer.MAX_VALUE under Java's cast rules.
	 */
	private static RationalNumber meterToRational(double inMeter)
	{
		int base = 1000;
		return new RationalNumber((int)(inMeter * base), base);
	}

	/*
	 * 現在は未使用
	 */
	private static String meterToRationalString(double inMeter)
	{
		int base = 1000;
		return (int)(inMeter * base) + "/" + base;
	}

	/**
	 * Quantises to 1/4096 degree with truncation, so 90.5 gives 370688/4096.
	 */
	private static RationalNumber degreeToRational(double inDegree)
	{
		int base = 0x1000;
		return new RationalNumber((int)(inDegree * base), base);
	}

	/*
	 * 現在は未使用
	 */
	private static String degreeToRationalString(double inDegree)
	{
		int base = 0x1000;
		return (int)(inDegree * base) + "/" + base;
	}

	/**
	 * Holds the output set only for its byte order, plus the directory that receives the fields.
	 */
	private static class Directory
	{
		private TiffOutputSet mOutputSet;
		private TiffOutputDirectory mDirectory;

		public Directory(TiffOutputSet inOutputSet, TiffOutputDirectory inDirectory)
		{
			mOutputSet = inOutputSet;
			mDirectory = inDirectory;
		}

		/**
		 * Builds a field matching the value's type, using the output set's byte order. Values
		 * other than Number, Number[], byte[] or String are ignored without error. The old field is
		 * removed first so the tag appears once.
		 */
		public <T> void set(TagInfo inInfo, T inValue) throws ImageWriteException
		{
			try
			{
				TiffOutputField theTiffOutputField = null;

				if (inValue instanceof Number)
				{
					theTiffOutputField = TiffOutputField.create(inInfo, mOutputSet.byteOrder, (Number)inValue);
				}
				else if (inValue instanceof Number[])
				{
					// Built directly, as create() refuses a tag of no fixed count (altitude, speed, track).
					theTiffOutputField = new TiffOutputField(inInfo, inInfo.dataTypes[0], ((Number[])inValue).length,
							inInfo.dataTypes[0].writeData(inValue, mOutputSet.byteOrder));
				}
				else if (inValue instanceof String)
				{
					theTiffOutputField = TiffOutputField.create(inInfo, mOutputSet.byteOrder, (String)inValue);
				}
				else if (inValue instanceof byte[])
				{
					byte[] theBytes = (byte[])inValue;
					// Raw bytes are stored as type BYTE with a count equal to the array length.
					// That is four entries for the version id and one for the altitude reference.
					theTiffOutputField = new TiffOutputField(inInfo, TiffConstants.FIELD_TYPE_BYTE, theBytes.length, theBytes);
				}
				else
				{
					return;
				}

				mDirectory.removeField(inInfo);
				mDirectory.add(theTiffOutputField);
			}
			catch (ImageWriteException e)
			{
				// Logs the tag name and rethrows, so appendGeoTag's surrounding catch returns
				// false.
				Log.e(TAG, "Directory.set(" + inInfo.name + ") failed. " + e);
				throw e;
			}
		}
	}
}
