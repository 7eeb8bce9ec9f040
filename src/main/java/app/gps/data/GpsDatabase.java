/*
 * Stores GPS fixes in the SQLite table GPS_DATA through one shared helper and reads them back as
 * GpsPoint lists. insert rounds coordinates to six decimals and writes under a static lock. Both
 * queries read rows in timestamp order and map cursor columns 0 to 6 to GpsPoint arguments, so
 * they depend on the column order set in onCreate. queryByTimeRange can fill gaps with
 * interpolated and placeholder points, while queryByFile always spreads rows into one slot per
 * second. Callers obtain the helper through getInstance before any query.
 */
package app.gps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * GPS数据库：实现GPS数据的插入和查询等操作。<br>
 * 初次创建将会创建视频数据表。
 */
public class GpsDatabase extends SQLiteOpenHelper 
{
	/** 单例模式对象 */
	private static GpsDatabase instance;
	
	/** 同步锁对象 */
	private static final Object lock = new Object();
	
	/**
	 * 私有构造函数
	 */
	private GpsDatabase(Context context) 
	{
		// Version 1 of the database file; raising this number makes SQLiteOpenHelper call
		// onUpgrade, which recreates GPS_DATA.
		super(context, "LinkinEyes.db", null, 1);
	}

	/**
	 * 获取{@link GpsDatabase}单例对象
	 */
	public static GpsDatabase getInstance(Context context) 
	{
		// Lazily creates the single helper on the first call; later calls return it and ignore
		// their context argument.
		if (instance == null) {
			instance = new GpsDatabase(context);
		}
		return instance;
	}
	
	/**
	 * 获取GPS数据表中的最早时间戳。
	 */
	public long getMinTimestamp() {
		SQLiteDatabase db = getReadableDatabase();
		long minTimestamp = 0;
		// MIN over the timestamp column gives the earliest stored timestamp in milliseconds;
		// minTimestamp stays 0 when rawQuery returns no cursor.
		Cursor cursor = db.rawQuery("SELECT MIN(timestamp) FROM GPS_DATA", null);
		if (cursor != null) {
			cursor.moveToFirst();
			minTimestamp = cursor.getLong(0);
			cursor.close();
		} 
		return minTimestamp;
	}
	
	/**
	 * 插入新的GPS数据
	 */
	public long insert(double longitude, double latitude, float bearing, float speed, long time, String filename) 
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// 经纬度保留6位小数
		BigDecimal bd = new BigDecimal(longitude);
		bd = bd.setScale(6, BigDecimal.ROUND_HALF_UP);
		longitude = bd.doubleValue();
		values.put("longitude", longitude);
		bd = new BigDecimal(latitude);
		bd = bd.setScale(6, BigDecimal.ROUND_HALF_UP);
		latitude = bd.doubleValue();
		values.put("latitude", latitude);
		values.put("bearing", bearing);
		values.put("speed", speed);
		values.put("timestamp", time);
		values.put("filename", filename);
		// Inserts from any thread are serialized on the static lock; SQLiteDatabase.insert returns
		// the new row id, or -1 on error.
		synchronized (lock) {
			long id = db.insert("GPS_DATA", null, values);
			return id;
		}
	}
	
	/**
	 * 从数据库中根据时间段查找GPS点。<br>如有需要按文件查询，请使用{@link GpsDatabase#queryByFile(String, long, long, boolean)}。
	 * 
	 * @param startTime			起始时间戳（包括此时间）。
	 * @param endTime			终止时间戳（不包括此时间戳）。
	 * @param fillMode			是否需要填充模式，如果是，则按每秒填充
	 * @return ArrayList<GpsPoint> 查询结果。
	 */
	public ArrayList<GpsPoint> queryByTimeRange(long startTime, long endTime, boolean fillMode) {
		SQLiteDatabase db = getReadableDatabase();
		// startTime is inclusive and endTime is exclusive; the fill step relies on the timestamp
		// ordering to compute non-negative gaps.
		String sqlStatement = "SELECT * FROM " + "GPS_DATA" + " WHERE timestamp >= " + startTime + " AND timestamp < " + endTime + " ORDER BY timestamp;";
		ArrayList<GpsPoint> gpsPoints = new ArrayList<GpsPoint>();
		Cursor cursor = db.rawQuery(sqlStatement, null);
		if (cursor != null) {
			// 第一步：从数据库中找到所需数据的复制到列表中。
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Argument order differs from column order: timestamp (column 5) goes fourth,
					// and bearing (3) and speed (4) come after it.
					gpsPoints.add(new GpsPoint(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getLong(5),
							cursor.getFloat(3), cursor.getFloat(4), cursor.getString(6)));
				} while (cursor.moveToNext());
				// 第二步： 填充模式，如果选择填充模式的话，产生填充
				if (fillMode && gpsPoints.size() > 0) {
					
					long firstTimestamp = gpsPoints.get(0).getTime();
					long lastTimestamp = gpsPoints.get(gpsPoints.size() - 1).getTime();
					long timeStep = 1000;
					ArrayList<GpsPoint> localGpsPoints = new ArrayList<GpsPoint>();
					if (gpsPoints.size() > 0) {
						// 补足起始不足的部分
						for (int i = 0; i < (firstTimestamp - startTime) / timeStep; i++) {
							// Leading placeholders cover whole seconds before the first row:
							// startTime 10000 and a first row at 13500 give 3 zero points at
							// 10000, 11000 and 12000, each with id 0, zero coordinates and an
							// empty filename.
							localGpsPoints.add(new GpsPoint(0, 0, 0, startTime + i * timeStep, 0, 0, ""));
						}
						// 在列表中插值
						for (int i = 0, j = 1; j < gpsPoints.size(); i++, j++) {
							GpsPoint backwardGpsPoint = gpsPoints.get(i);
							GpsPoint forwardGpsPoint = gpsPoints.get(j);
							
							long tempId = backwardGpsPoint.getRecordId();
							double tempLongitude = backwardGpsPoint.getLongitude();
							double tempLatitude = backwardGpsPoint.getLatitude();
							float tempBearing = backwardGpsPoint.getBearing();
							float tempSpeed = backwardGpsPoint.getSpeed();
							String tempFilename = backwardGpsPoint.getFilename();
							localGpsPoints.add(backwardGpsPoint);
							// Gap in whole seconds; k runs from 1 to count-1, so rows at 0 and
							// 3500 get copies at 1000 and 2000, all with the earlier row's id,
							// position, bearing and filename.
							int interpolationCount = (int) ((forwardGpsPoint.getTime() - backwardGpsPoint.getTime()) / 1000);
							for (int k = 1; k < interpolationCount; k++) {
								// A gap of 121 s or more (count above 120) sets the speed of every
								// copied point to 0; shorter gaps repeat the earlier speed.
								long timestamp = backwardGpsPoint.getTime() + k * 1000;
								// 认为停车时间大于2分钟
								if (interpolationCount > 120) {
									// 发生超过2分钟的时间，极有可能就是2者之间停车了，此时应停止速度显示，并插入0
									localGpsPoints.add(new GpsPoint(tempId, tempLongitude, tempLatitude, timestamp, tempBearing, 0, tempFilename));
								} else {
									// 此时视为速度没有变化
									localGpsPoints.add(new GpsPoint(tempId, tempLongitude, tempLatitude, timestamp, tempBearing, tempSpeed, tempFilename));
								}
							} // end for each inner for
						} // end for each outer for
						// 补足末尾不足的部分
						// The last real point, which the loop above never adds, takes its own
						// second; placeholders follow from lastTimestamp + 1 s.
						localGpsPoints.add(gpsPoints.get(gpsPoints.size() - 1));
						// Trailing placeholders start one second after the last row: with the last
						// row at 15000 and endTime 20000 the bound is 5, so i from 1 to 4 adds
						// points at 16000 through 19000.
						for (int i = 1; i < (endTime - lastTimestamp) / timeStep; i++) {
							localGpsPoints.add(new GpsPoint(0, 0, 0, lastTimestamp + i * timeStep, 0, 0, ""));
						}
						gpsPoints = localGpsPoints;
					}
				}
			}
			cursor.close();
		}
		return gpsPoints;
	}
	
	/**
	 * 从数据库中根据绝对路径和时间段查找GPS点。<br>
	 * 返回的列表中序列为相邻时间间隔为1s的结果序列。<br>
	 * 根据filePath是否含有"file://"将自适应选择参数filename。<br>
	 * 
	 * @param filePath			文件路径。
	 * @param startTime 		起始时间戳。
	 * @param endTime			终止时间戳。
	 * @param needConvert		是否进行坐标转换
	 * @return ArrayList<GpsPoint> 查询结果；没有符合条件的记录时返回null。
	 */
	public ArrayList<GpsPoint> queryByFile(String filePath, long startTime, long endTime, boolean needConvert) 
	{
		// Number of one-second slots the result must reach: startTime 0 and endTime 5000 give 6
		// slots, for seconds 0 through 5.
		int round = (int) ((endTime - startTime) / 1000l) + 1;
		SQLiteDatabase db = getReadableDatabase();
		int index = filePath.lastIndexOf("/");
		String filename = filePath;
		if (index >= 0) {
			filename = filePath.substring(index + 1);
		}
		String fileAwareStatement = "SELECT * FROM " + "GPS_DATA" + " where filename = ? ORDER BY timestamp;";
		String timeRangeStatement = "SELECT * FROM " + "GPS_DATA" + " WHERE timestamp >= " + startTime + " AND timestamp < " + endTime + " ORDER BY timestamp;";
		Cursor cursor = null;
		ArrayList<GpsPoint> gpsPoints = new ArrayList<GpsPoint>();
		GpsPoint gpsPoint = null;
		try {
			if (filePath.substring(0, 7).equals("file://")) {
				cursor = db.rawQuery(fileAwareStatement, new String[] { filename });
				if (cursor != null) {
					// 按文件名查不到记录时改为按时间段查询
					if (cursor.getCount() == 0) {
						cursor.close();
						cursor = db.rawQuery(timeRangeStatement, null);
					}
				}
			} else {
				cursor = db.rawQuery(timeRangeStatement, null);
			}
			// 第一步：从数据库中读取记录
			double location[] = new double[2];
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// 首条记录晚于起始时间60秒及以上时不返回任何点
				double temp = (cursor.getDouble(5) - startTime) / 1000.0;
				if (temp < 60.0) {
					do {
						if (needConvert) {
							double longitude = cursor.getDouble(1);
							double latitude = cursor.getDouble(2);
							// The converter receives latitude first and fills location;
							// location[1] is then used as longitude and location[0] as latitude.
							app.gps.util.CoordinateConverter.convert(latitude, longitude, location);
							gpsPoint = new GpsPoint(cursor.getLong(0), location[1], location[0], cursor.getLong(5),
								cursor.getFloat(3), cursor.getFloat(4), cursor.getString(6));
						} else {
							gpsPoint = new GpsPoint(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getLong(5),
									cursor.getFloat(3), cursor.getFloat(4), cursor.getString(6));
						}
						gpsPoints.add(gpsPoint);
						
					} while (cursor.moveToNext());
				}
			}
			ArrayList<GpsPoint> results = null;
			// 第二步：根据时间戳，每一秒填充一个点，末尾以最后一个点补足。
			if (gpsPoints.size() > 0) {
				results = new ArrayList<GpsPoint>();
				for (GpsPoint item : gpsPoints) {
					// Each point fills the slots up to its own second: with startTime 0 and points
					// at 0, 2500 and 3000, the counts are 1, 2 and 1, giving p0, p1, p1, p2. A
					// count of zero or less, as for a second point in the same second, adds
					// nothing.
					int number = (int) ((item.getTime() - startTime) / 1000l + 1) - results.size();
					for (int i = 0; i < number; i++) {
						results.add(item);
					}
				}
				// Remaining slots up to round are padded with gpsPoint, the last row read; if
				// results already hold more than round entries, size is negative and nothing is
				// added.
				int size = round - results.size();
				for (int i = 0; i < size; i++) {
					results.add(gpsPoint);
				}
			}
			return results;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * 创建GPS数据表和视频数据表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// This column order fixes the cursor indices used by both queries; IF NOT EXISTS lets
		// onUpgrade call this again while VIDEO_DATA already exists.
		db.execSQL("CREATE TABLE IF NOT EXISTS GPS_DATA( id INTEGER PRIMARY KEY AUTOINCREMENT, longitude DOUBLE, latitude DOUBLE,"
				+ "bearing FLOAT,speed FLOAT,timestamp INTEGER,filename VARCHAR(20));");
		db.execSQL("CREATE TABLE IF NOT EXISTS VIDEO_DATA( id INTEGER PRIMARY KEY AUTOINCREMENT, filename VARCHAR(40), filetype INTEGER, " +
				"timestamp INTEGER, gps_data_id INTEGER, FOREIGN KEY(gps_data_id) REFERENCES VIDEO_DATA(id));");
	}

	/**
	 * 删除GPS数据表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) 
	{
		// Only GPS_DATA is dropped and recreated, so its rows are lost on upgrade while VIDEO_DATA
		// rows remain.
		db.execSQL("DROP TABLE GPS_DATA");
		onCreate(db);
	}
}
