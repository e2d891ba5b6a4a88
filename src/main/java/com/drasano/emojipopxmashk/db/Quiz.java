package com.drasano.emojipopxmashk.db;

/**
 * One question row of the quiz table. Plain value holder with no validation or database access,
 * like User.
 */
public class Quiz {
	private long id;
	private String qid;
	private String word;
	private String answer;
	private String display;
	private long level;
	private long done;
	/**
	 * Comma list of emoji image ids, for example "12,7".
	 */
	private String imgids;
	private long qnum;
	private String category;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getQid() {
		return qid;
	}
	public void setQid(String qid) {
		this.qid = qid;
	}
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	public long getLevel() {
		return level;
	}
	public void setLevel(long level) {
		this.level = level;
	}
	public long getDone() {
		return done;
	}
	public void setDone(long done) {
		this.done = done;
	}
	public String getImgids() {
		return imgids;
	}
	public void setImgids(String imgids) {
		this.imgids = imgids;
	}
	/**
	 * The ids of the comma list in imgids, in order.
	 */
	public String[] getImgIdArray() {
		return imgids.split(",");
	}
	public long getQnum() {
		return qnum;
	}
	public void setQnum(long qnum) {
		this.qnum = qnum;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
}
