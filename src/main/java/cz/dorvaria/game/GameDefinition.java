/*
 * Holds the process-wide game definition as one instance created when the class loads. loadFromXml
 * fills it from an XML stream with the game's id, name, description, pronunciation settings and
 * lessons with their cards, keeping lessons in file order. The first six lessons are unlocked, and
 * the mode is TRANSLATE unless there are fewer dsc2 elements than cards. Other screens read
 * lessons by index after loading.
 */
package cz.dorvaria.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GameDefinition {
	public static final int PRONUNCATION_MODE_1 = 1;
	public static final int PRONUNCATION_MODE_2 = 2;
	public static final int PRONUNCATION_MODE_3 = 3;
	/**
	 * Only the initial capacity of the lesson list.
	 */
	private static final int TYPICAL_LESSON_COUNT = 20;
	
	/** Number of lessons at the beginning that are to remain unlocked */
	private static final int FREE_LESSONS = 6;
	String name;
	String description;
	private ArrayList<Lesson> mLessons;
	
	/**
	 * Rules mode of this definition.
	 */
	enum GameMode {
		/**
		 * Mode where the word spelling is shown and user shall
		 * identify correct picture card.
		 */
		IDENTIFY,
		
		/**
		 * Mode where every card carries an English translation.
		 */
		TRANSLATE
	};

	private GameMode mode;

	private int id;

	/**
	 * Pronunciation mode read from the "pronunciation" attribute of the definition.
	 */
	int pronunciationMode = 0;

	/**
	 * Whenever pronunciation hint text should be shown.
	 */
	boolean pronunciationShowText = true;
	
	/**
	 * Its lesson list stays empty until loadFromXml runs, which is what GameActivity checks for.
	 */
	private static GameDefinition mInstance = new GameDefinition();

	private GameDefinition() {
		mLessons = new ArrayList<Lesson>(TYPICAL_LESSON_COUNT);
	}
	
	public static GameDefinition getInstance() {
		return mInstance;
	}
	
	/**
	 * Replaces all lessons with those in the stream and reports a 0-100 percentage to task after
	 * each lesson.
	 */
	public void loadFromXml(final InputStream xml, final MainMenuActivity.LoadGameDefinitionTask task) 
			throws ParserConfigurationException, SAXException, IOException {
		int num_cards = 0;
		int num_english = 0;
		mLessons.clear();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom = builder.parse(xml);
		
		// Counts every lsn element in the document as the progress denominator; if it is zero, no
		// lesson is parsed and no division happens.
		final int nr_lessons = dom.getElementsByTagName("lsn").getLength();
		int lessons_loaded = 0;

		// The first app element is the root of the definition; a non-numeric id or pronunciation
		// attribute throws NumberFormatException.
		Element app = (Element)dom.getElementsByTagName("app").item(0);
		this.id = Integer.parseInt(app.getAttribute("id"));
		this.pronunciationMode = Integer.valueOf(app.getAttribute("pronunciation"));
		// Text is shown unless the attribute is exactly "0".
		pronunciationShowText = !"0".equals(app.getAttribute("pronunciationtext"));
		this.mode = GameMode.TRANSLATE;
		
		NodeList nodes = app.getChildNodes();
		
		// Only direct children are read: nm and dsc describe the game, lsn elements become
		// lessons, and any other element is skipped.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				Element e = (Element)n;
				if ("nm".equals(e.getTagName())) {
					this.name = e.getTextContent();
				} else 
				if ("dsc".equals(e.getTagName())) {
					this.description = e.getTextContent();
				} else {
					if ("lsn".equals(e.getTagName())) {
						final Lesson lesson = new Lesson();
						lesson.id = Integer.parseInt(e.getAttribute("id"));
						// listingOnly is true only for the value "1".
						lesson.listing_only = "1".equals(e.getAttribute("listingOnly"));
						final NodeList lesson_nodes = e.getChildNodes();
						for (int j = 0; j < lesson_nodes.getLength(); j++) {
							n = lesson_nodes.item(j);
							if (n instanceof Element) {
								e = (Element)n;
								if ("nm".equals(e.getTagName())) {
									lesson.name = e.getTextContent();
								} else 
								if ("dsc".equals(e.getTagName())) {
									lesson.description = e.getTextContent();
								} else 
								if ("pic".equals(e.getTagName())) {
									// The leading slash is removed so the path is relative, as
									// AssetManager.open and openFd expect.
									lesson.picture = e.getTextContent().replaceAll("^/", "");
								} else 
								if ("snd".equals(e.getTagName())) {
									lesson.sound = e.getTextContent().replaceAll("^/", "");
								} else {
									if ("eve".equals(e.getTagName())) {
										// Each eve element becomes a card with a numeric id, and
										// its children fill the names, picture and sounds; a child
										// that is absent leaves its field unset.
										final Card card = new Card();
										card.id = Integer.parseInt(e.getAttribute("id"));
										final NodeList card_nodes = e.getChildNodes();
										for (int k = 0; k < card_nodes.getLength(); k++) {
											n = card_nodes.item(k);
											if (n instanceof Element) {
												e = (Element)n;
												if ("nm".equals(e.getTagName())) {
													// card name in czech
													card.name_cs = e.getTextContent();
												} else 
												if ("dsc2".equals(e.getTagName())) {
													// card name in english
													card.name_en = e.getTextContent();
													num_english++;
												} else 
												if ("pic1".equals(e.getTagName())) {
													// card picture
													card.picture = e.getTextContent().replaceAll("^/", "");
												} else 
												if ("snd2".equals(e.getTagName())) {
													// sound of english word
													card.sound_en = e.getTextContent().replaceAll("^/", "");
												} else
												if ("snd1".equals(e.getTagName())) {
													// sound of czech word
													card.sound_cs = e.getTextContent().replaceAll("^/", "");
												}
											}
										}
										lesson.addCard(card);
										num_cards++;
									}
								}
							}
						}
						// Locking goes by position: lessons 0 to 5 stay free and every later one
						// is locked.
						lesson.locked = lessons_loaded >= FREE_LESSONS;
						addLesson(lesson);

						lessons_loaded++;
						// Integer percent; for example, 3 of 12 lessons gives 25, and the last
						// lesson gives 100.
						task.moveProgress((lessons_loaded * 100) / nr_lessons);
					}
				}
			}
		}
		
		// With fewer dsc2 names than cards, the game falls back to identify mode.
		if (num_english < num_cards) {
			mode = GameMode.IDENTIFY;
		}
	}
	
	
	private void addLesson(final Lesson lesson) {
		mLessons.add( lesson );
	}

	int getLessonCount() {
		return mLessons.size();
	}

	Lesson getLesson(final int idx) {
		return mLessons.get(idx);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Lesson> getLessons() {
		return mLessons;
	}


	/**
	 * Returns index of next lesson to idx to be unlocked or -1 in case idx is already the last one.
	 */
	public int getNextUnlockedLessonIdx(final int idx) {
		// Scans forward from idx+1; with 10 lessons and the first six free, idx 2 gives 3, while
		// idx 5 gives -1 because lessons 6 to 9 are locked.
		for (int i = idx+1; i < getLessonCount(); i++) {
			if (!getLesson(i).locked) return i;
		}
		return -1;
	}
	
	public boolean isIdentifyMode() {
		return mode == GameMode.IDENTIFY;
	}

	public int getGameId() {
		return id;
	}
}
