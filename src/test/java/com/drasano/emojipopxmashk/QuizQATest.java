/*
 * Checks the tile list QuizQA builds from a quiz: each test seeds word lists through
 * WordsMapHandler, builds a QuizQA for an edition code and a quiz, and checks that every answer
 * character is among the tiles and what the remaining filler tiles may be. wordsFor and quiz build
 * the inputs, and withoutAnswer strips the answer characters out so a test can count and inspect
 * the fillers.
 */
package com.drasano.emojipopxmashk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drasano.emojipopxmashk.db.Quiz;
import com.drasano.emojipopxmashk.db.WordsMap;
import com.drasano.emojipopxmashk.db.WordsMapHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The letter tiles QuizQA builds for a question. */
@RunWith(RobolectricTestRunner.class)
public class QuizQATest {

	/**
	 * The Robolectric application serves both as the database context for WordsMapHandler and as
	 * the context QuizQA is built with.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Stores one WordsMap under the given mapping key, which these tests match against a quiz's
	 * imgids or category; chars is stored one character per line, so "薑餅" is saved as "薑\n餅".
	 */
	private void wordsFor(String mapping, String chars) {
		WordsMap wMap = new WordsMap();
		wMap.setMapping(mapping);
		wMap.setWords(String.join("\n", chars.split("")));
		ArrayList<WordsMap> list = new ArrayList<WordsMap>();
		list.add(wMap);
		new WordsMapHandler(context).batchCreate(list);
	}

	private static Quiz quiz(String answer, String imgids, String category) {
		Quiz quiz = new Quiz();
		quiz.setAnswer(answer);
		quiz.setImgids(imgids);
		quiz.setCategory(category);
		return quiz;
	}

	/** Takes each answer character out of the tiles once; fails if one is missing. */
	private static List<String> withoutAnswer(List<String> tiles, String answer) {
		List<String> rest = new ArrayList<String>(tiles);
		for (String c : answer.split("")) {
			// remove takes out only the first equal tile, so a repeated character needs one tile
			// per occurrence; "星星" must find two 星 tiles.
			assertTrue("tile for " + c, rest.remove(c));
		}
		return rest;
	}

	@Test
	public void hkFillersComeFromThePicturesWordsWithoutTheAnswersCharacters() {
		String pictureWords = "雪花冰冷白聖誕樹燈星鐘鈴襪帽靴鹿橇爐火";
		wordsFor("5", pictureWords);
		// The answer carries a space, which the normalized answer checked below no longer has.
		QuizQA qa = new QuizQA("hk", quiz("聖誕 快樂", "5", "xmas"), context);

		assertEquals("聖誕快樂", qa.getNormalizedAnswer());
		// The 19 picture characters less 聖 and 誕, which are in the answer, leave 17 fillers; with
		// the 4 answer tiles that makes 21.
		assertEquals(21, qa.getAnswerList().size());
		List<String> fillers = withoutAnswer(qa.getAnswerList(), "聖誕快樂");
		assertEquals(qa.getRubbishList().size(), fillers.size());
		assertEquals(17, fillers.size());
		for (String filler : fillers) {
			assertTrue(pictureWords.contains(filler));
			assertFalse("聖誕快樂".contains(filler));
		}
	}

	@Test
	public void hkTilesAreFilledFromTheCategoryAndTheEditionsCharactersWhenThePicturesHaveTooFew() {
		// The quiz's picture and category lists give four characters between them. With the two
		// answer characters that is six at most, so at least 15 of the 21 tiles must come from
		// elsewhere.
		wordsFor("7", "薑餅");
		wordsFor("food", "糖果");
		QuizQA qa = new QuizQA("hk", quiz("雪人", "7", "food"), context);

		assertEquals(21, qa.getAnswerList().size());
		withoutAnswer(qa.getAnswerList(), "雪人");
	}

	@Test
	public void anAnswerLongerThanTheBoardGetsItsOwnTilesAndNoFillers() {
		String answer = "聖誕老人送禮物平安夜星星閃閃鈴聲響叮噹雪花飄";
		// No word list is seeded for imgids "1", and the 22-character answer is longer than the
		// 21-tile board.
		QuizQA qa = new QuizQA("hk", quiz(answer, "1", "xmas"), context);

		// One tile per answer character, with two each for the repeated 星 and 閃.
		assertEquals(22, qa.getAnswerList().size());
		assertTrue(withoutAnswer(qa.getAnswerList(), answer).isEmpty());
		assertTrue(qa.getRubbishList().isEmpty());
	}

	@Test
	public void aLanguageWithoutItsOwnStepGetsTwoRowsOfLatinTiles() {
		// With "en" and no category, 14 tiles are expected, two rows of 7: the 7 letters of
		// SNOWMAN and 7 capital Latin fillers.
		QuizQA qa = new QuizQA("en", quiz("SNOW MAN", "1", null), context);

		assertEquals(14, qa.getAnswerList().size());
		for (String filler : withoutAnswer(qa.getAnswerList(), "SNOWMAN")) {
			assertTrue("SUNGLAEBOKWRMTVCHPIXYFDJZQ".contains(filler));
		}
	}
}
