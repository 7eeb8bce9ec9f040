/*
 * Holds a file's name, numeric type, path and duration in seconds for display, and formats that
 * duration as a clock string.
 */
package app.gps.data;

/**
 * 封装VideoData中可用的信息，以文件为单位
 */
public class VideoData 
{
	/** 
	 * 文件类型
	 */
	public enum FileType 
	{
		TYPE_FOLDER, TYPE_VIDEO, TYPE_PHOTO, TYPE_OTHER, TYPE_HIDE
	}
	
	/** 视频的时长，以秒为单位 */
	private int duration;
	
	/** 文件名 */
	private String filename;
	
	/** 文件类型 */
	private int fileType;
	
	/** 文件路径 */
	private String path;
	
	public VideoData(long id, String filename, int fileType, long timestamp, GpsPoint gpsPoint, int duration, String path) 
	{
		this.filename = filename;
		this.fileType = fileType;
		this.path = path;
		this.duration = duration;
	}
	
	private String formatDuration(int duration) 
	{
		// Splits the seconds into hours, minutes and seconds: 3725 gives 01:02:05, and 125 gives
		// 02:05 with no hour field; zero or negative durations give 00:00:00.
		if (duration > 0) {
			int hours = duration / 3600;
			duration %= 3600;
			int minutes = duration / 60;
			int seconds = duration % 60;
			String durationText = null;
			if (hours > 0) {
				durationText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			} else {
				durationText = String.format("%02d:%02d", minutes, seconds);
			}
			return durationText;
		} else {
			return "00:00:00";
		}
	}

	public String getDurationText() 
	{
		return formatDuration(duration);
	}

	public String getFilename() 
	{
		return filename;
	}
	
	public int getFileType() 
	{
		return fileType;
	}
	
	public String getPath() 
	{
		return path;
	}
}
