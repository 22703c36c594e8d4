/*
 * Presents up to two BKCore instances as one player. Queries for filename, media info, time, speed
 * and recording read only slot 0, and they return null, 0 or false when that slot is empty. Speed,
 * seek and step changes go to every non-null slot so both cores move together. initBKCore fills
 * the slots; until then every call is a no-op or returns a default.
 */
package kr.velrovio.core;

public class BKMultiCore {

	/**
	 * Two fixed slots. Index 0 is the source for every read, and index 1 is the optional second
	 * core.
	 */
	public BKCore[] mBKCore = new BKCore[2];
	public String   strRecFilename;

	//-----------------------------------------------------------
	//		> 멀티코어 모드인지
	//-----------------------------------------------------------
	public boolean isMultiCore() {
		// Only slot 1 is checked, so a set slot 1 reports multi-core even when slot 0 is null.
		if(this.mBKCore[1] == null) {
			return false;
		}

		return true;
	}

	//-----------------------------------------------------------
	//		> 멀티코어 모드 설정
	//-----------------------------------------------------------
	public void initBKCore(BKCore mBKCore0, BKCore mBKCore1) {
		// Replaces both slots with the given references. Passing null as the second argument gives
		// single-core mode.
		this.mBKCore[0] = mBKCore0;
		this.mBKCore[1] = mBKCore1;
	}

	//-----------------------------------------------------------
	//		> 동영상 파일명
	//-----------------------------------------------------------
	public String getFilename() {
		if(mBKCore[0] == null) {
			return null;
		}

		return mBKCore[0].strFilename;
	}

	//-----------------------------------------------------------
	//		> 동영상 정보
	//-----------------------------------------------------------
	public int getMediaInfo(Object mInfo) {
		// Returns 0 without a primary core, the same value a zero result from the core would give.
		if(mBKCore[0] == null) {
			return 0;
		}
		return mBKCore[0].getMediaInfo(mInfo);
	}

	//-----------------------------------------------------------
	//		> 현재 시간 받기
	//-----------------------------------------------------------
	public long getCurrentTime(){
		if(mBKCore[0] == null) {
			return 0;
		}
		return mBKCore[0].getCurrentTime();
	}

	//-----------------------------------------------------------
	//		> 플레이 속도 받기
	//-----------------------------------------------------------
	public float getPlaySpeed(){
		if(mBKCore[0] == null) {
			return 0;
		}
		return mBKCore[0].getPlaySpeed();
	}

	//-----------------------------------------------------------
	//		> 동영상 녹화중인지
	//-----------------------------------------------------------
	public boolean isREC() {
		if(mBKCore[0] == null) {
			return false;
		}
		return mBKCore[0].isREC();
	}

	//-----------------------------------------------------------
	//		> 동영상 저장 시작
	//-----------------------------------------------------------
	public int startREC(String strRecFilename, boolean bAlarm) {
		// Recording runs on the primary core only. The parameter shadows the strRecFilename field,
		// which is not assigned here.
		if(mBKCore[0] == null) {
			return 0;
		}
		return mBKCore[0].startREC(strRecFilename, bAlarm);
	}

	//-----------------------------------------------------------
	//		> 동영상 저장 종료
	//-----------------------------------------------------------
	public int stopREC() {
		if(mBKCore[0] == null) {
			return 0;
		}
		return mBKCore[0].stopREC();
	}

	//-----------------------------------------------------------
	//		> 현재 플레이 속도 변경
	//-----------------------------------------------------------
	public void setPlaySpeed(float level) {
		// The same speed goes to both cores so they stay in step.
		for(int i=0; i<2; i++) {
			if(mBKCore[i] != null) {
				mBKCore[i].setPlaySpeed(level);
			}
		}
	}


	//-----------------------------------------------------------
	//			> 재생 : 특정 위치로 이동
	//-----------------------------------------------------------
	public int seekTime(long lTime) {
		// Seeks every present core and drops their results; 0 is returned in every case.
		for(int i=0; i<2; i++) {
			if(mBKCore[i] != null) {
				mBKCore[i].seekTime(lTime);
			}
		}
		return 0;
	}

	//-----------------------------------------------------------
	//			> 재생 : Frame 단위로 이동
	//-----------------------------------------------------------
	public int moveStep(int nStep) {
		// Steps every present core by the same frame count and returns 0 regardless of their
		// results.
		for(int i=0; i<2; i++) {
			if(mBKCore[i] != null) {
				mBKCore[i].moveStep(nStep);
			}
		}
		return 0;
	}

}
