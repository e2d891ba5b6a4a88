/*
 * Builds the letter tiles for one quiz: the answer, with whitespace removed, is split into single
 * characters, filler characters are added, and the combined list is shuffled. The work runs lazily
 * in prepare on the first getter call and is then cached behind the prepared flag. The language
 * code picks the strategy by reflection. A public method named code plus "Prepare" does the whole
 * build. Without one, latinPrepare pads the board with characters from the public method named
 * code plus "Rubbish".
 */
package com.drasano.emojipopxmashk;

import android.content.Context;

import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.db.WordsMap;
import com.drasano.emojipopxmashk.db.WordsMapHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class QuizQA {

	/**
	 * Board capacity in tiles: three lines of kAnswersPerLine, 3 × 7 = 21, used by both build
	 * paths as the tile ceiling.
	 */
	private static int kMaxAnswersAvailable = 21;

	private Quiz quiz;
	private String langCode;
	private Context context;

	private String normalizedAnswer;
	/**
	 * answerSet keeps each answer character once, for membership tests; answerArray keeps every
	 * character in order, duplicates included, and supplies the answer tiles in chinesePrepare.
	 */
	private HashSet<String> answerSet;
	private ArrayList<String> answerArray;
	private int answerLength;
	private ArrayList<String> answerList;
	private ArrayList<String> rubbishList;
	private Boolean prepared = false;
	
	private static int kAnswersPerLine = 7;

	/**
	 * Resolved once in the constructor by name alone, so the target must be public and take no
	 * arguments.
	 */
	private Method rubbishMethod;

	public QuizQA(String langCode, Quiz quiz, Context context) {
		this.langCode = langCode;
		this.quiz = quiz;
		this.context = context;
		answerSet = new HashSet<>();
		answerArray = new ArrayList<>();
		
		try {
			// getMethod only finds public methods. If none matches, rubbishMethod stays null and
			// latinPrepare falls back to enRubbish for every filler.
			rubbishMethod = QuizQA.class.getMethod(langCode + "Rubbish");

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each getter triggers prepare on first use; afterwards every call returns the same list
	 * objects, so a change one caller makes is seen by later callers.
	 */
	public ArrayList<String> getRubbishList() {
		if (!prepared) {
			prepare();
		}
		return rubbishList;
	}
	
	public ArrayList<String> getAnswerList() {
		if (!prepared) {
			prepare();
		}
		return answerList;
	}
	
	public String getNormalizedAnswer() {
		if (!prepared) {
			prepare();
		}
		return normalizedAnswer;
	}

	private void prepare() {		
		normalizedAnswer = quiz.getAnswer().replaceAll("\\s", "");
		answerLength = normalizedAnswer.length();

		// set of answer (duplication removed)
		for (int i = 0; i < answerLength; i++){
			String ans = normalizedAnswer.substring(i, i + 1);
			answerSet.add(ans);
			answerArray.add(ans);
		}

		try {
			// A language without a public Prepare method uses latinPrepare; an exception thrown
			// inside an existing one is thrown on, and the lists stay unprepared.
			Method prepareMethod = QuizQA.class.getMethod(langCode + "Prepare");
			try {
				prepareMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
		} catch (NoSuchMethodException e) {
			latinPrepare();
		}
		
		prepared = true;
	}

	/*
	 * rubbish method
	 */
	private void latinPrepare() {
		int answerCount = normalizedAnswer.length();
		// Lines the answer occupies, capped at 3: a 5-char answer gives ceil(5/7) = 1, a 16-char
		// answer gives 3, and a 30-char answer also gives 3.
		float availableLines = (float) Math.min(Math.ceil((float) answerCount / kAnswersPerLine), 3);
		// Three lines mean 21 tiles, otherwise at least 14. So a 5-char answer gets 9 fillers, a
		// 10-char answer 4 and a 16-char answer 5. An empty answer still gets 14 fillers.
		int fillWidthAnswerCount = (int) (availableLines == 3 ? kMaxAnswersAvailable : Math.max(kAnswersPerLine * availableLines, 14));
		ArrayList<String> answerMappingList = new ArrayList<String>(Arrays.asList(normalizedAnswer.split("")));
		// Drops any empty strings the split yields, so only real characters become tiles.
		answerMappingList.removeAll(Arrays.asList("", null));
		ArrayList<String> rubbishAnswerList = new ArrayList<String>();

		// Fillers are drawn independently and may repeat each other or match answer letters; an
		// answer already at or above the target, such as 25 chars against 21, gets none.
		while (answerMappingList.size() < fillWidthAnswerCount) {
			String result;
			try {
				result = (String) rubbishMethod.invoke(this);
			} catch (Exception e) {
				e.printStackTrace();
				result = QuizQA.this.enRubbish();
			}
			rubbishAnswerList.add(result);
			answerMappingList.add(result);
		}

        long seed = System.nanoTime();
        Collections.shuffle(answerMappingList, new Random(seed));

        // answerList holds answer and filler tiles mixed; rubbishList holds only the fillers, in
        // draw order.
        answerList = answerMappingList;
		rubbishList = rubbishAnswerList;
	}

	/**
	 * Found by name from prepare, so it must stay public and argument-free; renaming it sends this
	 * language to latinPrepare. The string is chinesePrepare's last-resort filler pool.
	 */
	public void twPrepare() {
		chinesePrepare("死火夠字加多些先好玩無臭蟲一係就用我眼不見為潔");
	}

	public void hkPrepare() {
		chinesePrepare("死火啦唔夠字加多些咁先好玩無臭蟲一係就用我眼不見為潔");
	}
	
	public void cnPrepare() {
		chinesePrepare("死火够字加多些先好玩无臭蟲一係就用我眼不见为洁");
	}
	
	public void jpPrepare(){
		String jpChars = "アイウエオカガキギクグケゲコゴサザシジスズセゼソゾタダチヂッツヅテデトドナニヌネノハバパヒビピフブプヘベペホボポマミムメモャヤユヨラリルレロワあいうえおかがきぎくぐけげこごさざしじすずせぜそぞただちぢつづてでとどなにぬねのはばぱひびぴふぶぷへべぺほぼぽまみむめもやゆよらりるれろわ";
		chinesePrepare(jpChars);
	}

	/**
	 * Aims for 21 - answerLength fillers from three sources in turn: words mapped to the quiz
	 * image ids, then words mapped to its category, then each character of charsList. A later
	 * source is used only while the set is short, and the set drops duplicates across sources.
	 */
	private void chinesePrepare(String charsList) {
		int kCharListLength = charsList.length();
		WordsMapHandler wMapHandler = new WordsMapHandler(context);
		Set<String> rubbishSet = new HashSet<>();
		
		for (String imgid : quiz.getImgIdArray()) {
			WordsMap wMap = wMapHandler.findByMapping(imgid);
			if (wMap != null) {
				union(rubbishSet, wMap.getWordSet());
			}
		}

		// remove answers from rubbish
		for (Iterator<String> iterator = answerSet.iterator(); iterator.hasNext();){
			String ans = iterator.next();
			// Filtering happens only here, before the category and charsList sources are added;
			// entries from those stay even when they equal an answer character.
			rubbishSet.remove(ans);
		}
		
		// Example: a 5-char answer needs 16 fillers. For 21 or more chars this is zero, and the trim
		// below removes every filler.
		int rubbishLength = Math.max(kMaxAnswersAvailable - answerLength, 0);
		// Example for a 5-char answer: if the image words leave 10 entries, below 16, the category
		// words are added. The set can stay short when all sources together give fewer entries,
		// and then the board has fewer than 21 tiles.
		if (rubbishSet.size() < rubbishLength){
			WordsMap wMap = wMapHandler.findByMapping(quiz.getCategory());
			if (wMap != null) {
				union(rubbishSet, wMap.getWordSet());
			}
			
			if (rubbishSet.size() < rubbishLength){
				for (int i = 0; i < kCharListLength; i++){	
					rubbishSet.add(charsList.substring(i,i + 1));
				}
			}
		}
		
		// rubbishSet を ArrayList に詰めなおして shuffle
		ArrayList<String> rubbishArray = new ArrayList<>();
		ArrayList<String> answerMappingList = new ArrayList<>();
		for (Iterator<String> iterator = rubbishSet.iterator(); iterator.hasNext();){
			String rubbish = iterator.next();
			rubbishArray.add(rubbish);
		}
		Collections.shuffle(rubbishArray, new Random(System.nanoTime()));
		// Shuffling before trimming keeps a random subset: with 30 entries and rubbishLength 16,
		// indices 29 down to 16 are removed, leaving 16; a smaller set is kept whole.
		for (int i = rubbishArray.size() - 1; i >= rubbishLength; i--){
			rubbishArray.remove(i);
		}
		
		for (Iterator<String> iterator = answerArray.iterator(); iterator.hasNext();){
			String ans = iterator.next();
			answerMappingList.add(ans);
		}
		
		for (Iterator<String> iterator = rubbishArray.iterator(); iterator.hasNext();){
			String ans = iterator.next();
			answerMappingList.add(ans);
		}
		
		answerList = answerMappingList;
		rubbishList = rubbishArray;

		strictShuffleForAnswer();
	}
	
	private void union(Set<String> set1, Set<String> set2) {
		for (String s2 : set2) {
			set1.add(s2);
		}
	}
	
	/**
	 * Shuffles answerList in place and reshuffles by recursion, with a fresh time-based seed,
	 * whenever the check fails and some tile is not an answer character: when the answer fills
	 * the board, no order can pass.
	 */
	private void strictShuffleForAnswer() {
		Collections.shuffle(answerList, new Random(System.nanoTime()));
		Boolean isPassed = true;
		// Needs at least one tile, since get(0) throws on an empty list.
		String c1 = answerList.get(0);
		
		for (int i = 1; i < answerList.size(); i++){
			String c2 = answerList.get(i);
			// A pair passes when at least one of its two tiles is not an answer character.
			isPassed = (!answerSet.contains(c1) || !answerSet.contains(c2));
			c1 = c2;
		}
		
		if (!isPassed && !answerSet.containsAll(answerList)){
			strictShuffleForAnswer();
		}
	}
	
	/*
	 * language rubbish method
	 */
	
	public String twRubbish() {
		// Each Rubbish method returns one character picked uniformly from its fixed string, with a
		// new Random per call; they are resolved by name from the language code, so all must stay
		// public and argument-free.
		Random random = new Random();
		String charsList = "死火夠字加多些先好玩無臭蟲一係就用我眼不見為潔";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String cnRubbish() {
		Random random = new Random();
		String charsList = "死火够字加多些先好玩无臭蟲一係就用我眼不见为洁";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String hkRubbish() {
		Random random = new Random();
		String charsList = "死火啦唔夠字加多些咁先好玩無臭蟲一係就用我眼不見為潔";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}
	
	public String jpRubbish(){
		Random random = new Random();
		String charsList = "アイウエオカガキギクグケゲコゴサザシジスズセゼソゾタダチヂッツヅテデトドナニヌネノハバパヒビピフブプヘベペホボポマミムメモャヤユヨラリルレロワあいうえおかがきぎくぐけげこごさざしじすずせぜそぞただちぢつづてでとどなにぬねのはばぱひびぴふぶぷへべぺほぼぽまみむめもやゆよらりるれろわ";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	/**
	 * Also the fallback filler source in latinPrepare when the language has no matching method or
	 * the call fails.
	 */
	public String enRubbish() {
		Random random = new Random();
		String charsList = "SUNGLAEBOKWRMTVCHPIXYFDJZQ";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String frRubbish() {
		Random random = new Random();
		String charsList = "JUSDEPOMHTGLÂACRIFNKWYBVÉXQZÔÇÈËÊÏÀ";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String deRubbish() {
		Random random = new Random();
		String charsList = "ERDBISMLCHKUFTANPGWÜOJÖXZVÄYß";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String itRubbish() {
		Random random = new Random();
		String charsList = "REGINADCUOTMPLSBVHÀFZWXKQYÈJ";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String esRubbish() {
		Random random = new Random();
		String charsList = "PLAYESÑCFÉNGROUMIÍTDBÚKHJVÁWÓZQX";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}

	public String ptRubbish() {
		Random random = new Random();
		String charsList = "BOLICHESAMRFUTNDPZÉJÃÓVÁGÔQÇYKXÍÕÚÊ";
		int i = random.nextInt(charsList.length());
		return charsList.substring(i, i + 1);
	}
	
}
