package com.welberel.biosol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Minutia;
import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Template;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

/**
 * Stand-in for the vendor's native library nkbiosoljava: WelberelFPBase's native calls, the
 * fingerprint engine and its database. A connected base works on a store: "local:FILE" is that
 * file, written back after every change; a yk:// or http:// address is the stand-in server, one
 * in-memory store per address text, shared by every base in the JVM. SourceAFIS extracts and
 * matches; its scores are the engine's. Templates in NKSDK are SourceAFIS's serialised form.
 */
final class WelberelFPBaseStandIn
{
	static final int THRESHOLD = 40, CANDIDATE_THRESHOLD = 20;

	private static final Map<String, Store> servers = new HashMap<String, Store>();
	private static final Map<WelberelFPBase, Engine> engines = new WeakHashMap<WelberelFPBase, Engine>();
	private static final Field nativeData = StandInDispatcher.field(WelberelFPBase.class, "nativeData");
	private static long handles = 0;

	private static class Record implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int id, fingerIndex, numberOfMatches;
		String code;
		byte[] template;
		Date dateEnrolled, dateLastMatched;
		transient FingerprintTemplate decoded;

		FingerprintTemplate template()
		{
			if (decoded == null) decoded = new FingerprintTemplate(template);
			return decoded;
		}

		WelberelFPInfo info()
		{
			WelberelFPInfo info = new WelberelFPInfo();
			info.id = id;
			info.code = code;
			info.fingerIndex = fingerIndex;
			info.dateEnrolled = dateEnrolled;
			info.dateLastMatched = dateLastMatched;
			info.numberOfMatches = numberOfMatches;
			return info;
		}
	}

	private static class Person implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int group;
		String text = "";
	}

	/** Records in enrolment order, and persons by code. */
	private static class Store implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final LinkedHashMap<Integer, Record> records = new LinkedHashMap<Integer, Record>();
		final HashMap<String, Person> persons = new HashMap<String, Person>();
		transient File file;

		static Store open(File file)
		{
			Store store = new Store();
			if (file.length() > 0)
			{
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
				{
					store = (Store) in.readObject();
				}
				catch (IOException | ClassNotFoundException e)
				{
					throw new WelberelFPException("Cannot read the base " + file, e);
				}
			}
			store.file = file;
			store.changed();
			return store;
		}

		void changed()
		{
			if (file == null) return;
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
			{
				out.writeObject(this);
			}
			catch (IOException e)
			{
				throw new WelberelFPException("Cannot write the base " + file, e);
			}
		}

		Person person(String code)
		{
			return persons.computeIfAbsent(code, c -> new Person());
		}
	}

	/** What the engine keeps per base: settings, the store while connected, merged samples. */
	private static class Engine
	{
		Store store;
		int extractionAlgorithm = WelberelFPConsts.EA_WELBEREL;
		boolean useParallelBase;
		final List<FingerprintTemplate> merged = new ArrayList<FingerprintTemplate>();
		int lastScore;
	}

	private static synchronized Engine engine(WelberelFPBase base)
	{
		return engines.computeIfAbsent(base, b -> new Engine());
	}

	private static Store store(WelberelFPBase base)
	{
		Store store = engine(base).store;
		if (store == null) throw new WelberelFPException("The base is not active");
		return store;
	}

	private static Record record(WelberelFPBase base, int id)
	{
		Record record = store(base).records.get(id);
		if (record == null) throw new WelberelFPException("Unknown id " + id);
		return record;
	}

	static FingerprintTemplate extract(WelberelFPImage image, int resolution)
	{
		return new FingerprintTemplate(new FingerprintImage(image.width, image.height, image.data,
				new FingerprintImageOptions().dpi(resolution)));
	}

	static FingerprintTemplate decode(WelberelFPTemplate template)
	{
		try
		{
			switch (template.format)
			{
			case NKSDK:
				return new FingerprintTemplate(template.data);
			case ANSI378_2004:
			case ISO19794_2005:
				return FingerprintCompatibility.importTemplate(template.data);
			default:
				throw new WelberelFPException("Unsupported template format " + template.format);
			}
		}
		catch (RuntimeException e)
		{
			throw e instanceof WelberelFPException ? e : new WelberelFPException("Invalid template", e);
		}
	}

	static WelberelFPTemplate encode(FingerprintTemplate template, TemplateFormat format, String code, int fingerIndex)
	{
		WelberelFPTemplate result = new WelberelFPTemplate();
		result.code = code;
		result.fingerIndex = fingerIndex;
		result.format = format == TemplateFormat.ANSI378_2004 || format == TemplateFormat.ISO19794_2005 ? format : TemplateFormat.NKSDK;
		if (result.format == TemplateFormat.NKSDK)
			result.data = template.toByteArray();
		else
			result.data = FingerprintCompatibility.exportTemplates(format == TemplateFormat.ANSI378_2004
					? com.machinezoo.fingerprintio.TemplateFormat.ANSI_378_2004 : com.machinezoo.fingerprintio.TemplateFormat.ISO_19794_2_2005, template);
		return result;
	}

	static List<Ansi378v2004Minutia> minutiae(FingerprintTemplate template)
	{
		return new Ansi378v2004Template(FingerprintCompatibility.exportTemplates(com.machinezoo.fingerprintio.TemplateFormat.ANSI_378_2004,
				template)).fingerprints.get(0).minutiae;
	}

	/** Each record's score against the probe, in enrolment order. */
	private static Map<Record, Double> scores(WelberelFPBase base, FingerprintTemplate probe)
	{
		FingerprintMatcher matcher = new FingerprintMatcher(probe);
		Map<Record, Double> scores = new LinkedHashMap<Record, Double>();
		for (Record record : store(base).records.values())
			scores.put(record, matcher.match(record.template()));
		return scores;
	}

	private static int score(WelberelFPBase base, double score)
	{
		return engine(base).lastScore = (int) Math.round(score);
	}

	static synchronized int enroll(WelberelFPBase base, FingerprintTemplate template, String code, int fingerIndex, int id)
	{
		Store store = store(base);
		if (id == 0)
			id = store.records.isEmpty() ? 1 : Collections.max(store.records.keySet()) + 1;
		else if (store.records.containsKey(id))
			throw new WelberelFPException("Id " + id + " is taken");
		Record record = new Record();
		record.id = id;
		record.code = code;
		record.fingerIndex = fingerIndex;
		record.template = template.toByteArray();
		record.decoded = template;
		record.dateEnrolled = new Date();
		store.records.put(id, record);
		store.person(code);
		store.changed();
		return id;
	}

	/** The best record at or above the threshold; none gives id 0 and the best score. */
	static synchronized IdentifyResult identify(WelberelFPBase base, FingerprintTemplate probe)
	{
		Record best = null;
		double bestScore = 0;
		for (Map.Entry<Record, Double> e : scores(base, probe).entrySet())
			if (e.getValue() > bestScore)
			{
				best = e.getKey();
				bestScore = e.getValue();
			}
		IdentifyResult result = new IdentifyResult();
		result.score = score(base, bestScore);
		result.fingerIndex = -1;
		if (best != null && result.score >= THRESHOLD)
		{
			result.id = best.id;
			result.code = best.code;
			result.fingerIndex = best.fingerIndex;
			result.returnData = store(base).person(best.code).text;
			best.dateLastMatched = new Date();
			best.numberOfMatches++;
			store(base).changed();
		}
		return result;
	}

	/** Ids scoring at least the candidate threshold, best first. */
	static synchronized int[] candidates(WelberelFPBase base, FingerprintTemplate probe)
	{
		List<Map.Entry<Record, Double>> hits = new ArrayList<Map.Entry<Record, Double>>();
		for (Map.Entry<Record, Double> e : scores(base, probe).entrySet())
			if (e.getValue() >= CANDIDATE_THRESHOLD) hits.add(e);
		hits.sort(Map.Entry.comparingByValue(Collections.reverseOrder()));
		if (!hits.isEmpty()) score(base, hits.get(0).getValue());
		return hits.stream().mapToInt(e -> e.getKey().id).toArray();
	}

	/** The first of the code's records that the probe matches, or 0. */
	static synchronized int verifyCode(WelberelFPBase base, FingerprintTemplate probe, String code)
	{
		double best = 0;
		for (Map.Entry<Record, Double> e : scores(base, probe).entrySet())
			if (Objects.equals(e.getKey().code, code))
			{
				best = Math.max(best, e.getValue());
				if (e.getValue() >= THRESHOLD)
				{
					score(base, e.getValue());
					return e.getKey().id;
				}
			}
		score(base, best);
		return 0;
	}

	// Native calls of WelberelFPBase

	static synchronized void connect(WelberelFPBase base)
	{
		String address = base.getServerAddress();
		Store store;
		if (address.startsWith("local:"))
			store = Store.open(new File(address.substring("local:".length())));
		else if (address.startsWith("yk://") || address.startsWith("http://"))
			store = servers.computeIfAbsent(address, a -> new Store());
		else
			throw new WelberelFPException("Cannot connect to \"" + address + "\"");
		engine(base).store = store;
		StandInDispatcher.set(nativeData, base, ++handles);
	}

	static synchronized void disconnect(WelberelFPBase base)
	{
		engine(base).store = null;
		StandInDispatcher.set(nativeData, base, 0L);
	}

	static String getServerVersion(WelberelFPBase base)
	{
		return BioLibraryStandIn.VERSION;
	}

	/** The setting stays in the base's own field. */
	static void setLocalExtractionN(WelberelFPBase base, boolean value)
	{
	}

	/** The setting stays in the base's own field. */
	static void setUseWSQN(WelberelFPBase base, boolean value)
	{
	}

	static synchronized int getExtractionAlgorithm(WelberelFPBase base)
	{
		return engine(base).extractionAlgorithm;
	}

	static synchronized void setExtractionAlgorithm(WelberelFPBase base, int value)
	{
		if (value != WelberelFPConsts.EA_WELBEREL && value != WelberelFPConsts.EA_MINDTCT)
			throw new WelberelFPException("Unknown extraction algorithm " + value);
		engine(base).extractionAlgorithm = value;
	}

	static synchronized boolean isUseParallelBase(WelberelFPBase base)
	{
		return engine(base).useParallelBase;
	}

	static synchronized void setUseParallelBase(WelberelFPBase base, boolean value)
	{
		engine(base).useParallelBase = value;
	}

	static synchronized int getFingerprintCount(WelberelFPBase base)
	{
		Store store = engine(base).store;
		return store == null ? 0 : store.records.size();
	}

	static synchronized WelberelFPCount getSampleCounts(WelberelFPBase base)
	{
		WelberelFPCount count = new WelberelFPCount();
		count.total = count.enrolled = getFingerprintCount(base);
		return count;
	}

	static synchronized int getFingerprintCountForCode(WelberelFPBase base, String code)
	{
		return engine(base).store == null ? 0 : getIdsForCode(base, code).length;
	}

	static synchronized WelberelFPInfo getInfo(WelberelFPBase base, int id)
	{
		Record record = store(base).records.get(id);
		return record == null ? null : record.info();
	}

	static synchronized WelberelFPInfo getInfoByIndex(WelberelFPBase base, int index)
	{
		List<Record> records = new ArrayList<Record>(store(base).records.values());
		return index < 0 || index >= records.size() ? null : records.get(index).info();
	}

	static synchronized int[] getIdsForCode(WelberelFPBase base, String code)
	{
		return store(base).records.values().stream().filter(r -> Objects.equals(r.code, code)).mapToInt(r -> r.id).toArray();
	}

	static synchronized WelberelFPInfo[] getInfosForCode(WelberelFPBase base, String code)
	{
		return store(base).records.values().stream().filter(r -> Objects.equals(r.code, code)).map(Record::info).toArray(WelberelFPInfo[]::new);
	}

	static synchronized WelberelFP1to1Result verifyIds(WelberelFPBase base, int id1, int id2)
	{
		Record first = record(base, id1), second = record(base, id2);
		WelberelFP1to1Result result = new WelberelFP1to1Result();
		result.score = score(base, new FingerprintMatcher(first.template()).match(second.template()));
		result.matched = result.score >= THRESHOLD;
		result.minutiaeCount1 = minutiae(first.template()).size();
		result.minutiaeCount2 = minutiae(second.template()).size();
		return result;
	}

	static synchronized int getLastMatchScore(WelberelFPBase base)
	{
		return engine(base).lastScore;
	}

	static synchronized boolean delete(WelberelFPBase base, int id)
	{
		Store store = store(base);
		boolean deleted = store.records.remove(id) != null;
		store.changed();
		return deleted;
	}

	static synchronized int deleteByCode(WelberelFPBase base, String code)
	{
		Store store = store(base);
		int before = store.records.size();
		store.records.values().removeIf(r -> Objects.equals(r.code, code));
		store.changed();
		return before - store.records.size();
	}

	static synchronized void clearDatabase(WelberelFPBase base)
	{
		Store store = store(base);
		store.records.clear();
		store.persons.clear();
		store.changed();
	}

	static synchronized boolean setPersonText(WelberelFPBase base, String code, String text)
	{
		Store store = store(base);
		store.person(code).text = unescape(text);
		store.changed();
		return true;
	}

	static synchronized boolean setPersonGroup(WelberelFPBase base, String code, int group)
	{
		Store store = store(base);
		store.person(code).group = group;
		store.changed();
		return true;
	}

	static synchronized String getTextForCode(WelberelFPBase base, String code)
	{
		Person person = store(base).persons.get(code);
		return person == null ? null : escape(person.text);
	}

	static synchronized WelberelFPPerson getPersonInfo(WelberelFPBase base, String code)
	{
		Person person = store(base).persons.get(code);
		if (person == null) return null;
		WelberelFPPerson info = new WelberelFPPerson();
		info.code = code;
		info.group = person.group;
		info.text = person.text;
		return info;
	}

	/** C#-style escapes: the letter after '\' and the character it stands for. */
	private static final String ESCAPES = "\\rabfntv0'\"", CHARACTERS = "\\\r\u0007\b\f\n\t\u000B\0'\"";

	private static String unescape(String text)
	{
		StringBuilder raw = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int k = i + 1 < text.length() && c == '\\' ? ESCAPES.indexOf(text.charAt(i + 1)) : -1;
			if (k >= 0)
			{
				raw.append(CHARACTERS.charAt(k));
				i++;
			}
			else if (c == '\\' && i + 6 <= text.length() && text.substring(i + 1, i + 6).matches("u[0-9a-fA-F]{4}"))
			{
				raw.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 5;
			}
			else
			{
				raw.append(c);
			}
		}
		return raw.toString();
	}

	private static String escape(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray())
		{
			int k = CHARACTERS.indexOf(c);
			if (c == '\\' || (c < ' ' && k >= 0))
				escaped.append('\\').append(ESCAPES.charAt(k));
			else if (c < ' ' || c == 0x7F)
				escaped.append(String.format("\\u%04x", (int) c));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	static synchronized WelberelFPTemplate getTemplate(WelberelFPBase base, int id, TemplateFormat preferredFormat)
	{
		Record record = record(base, id);
		return encode(record.template(), preferredFormat, record.code, record.fingerIndex);
	}

	/** Checks that the template decodes. */
	static void getTemplateCoordinates(WelberelFPBase base, WelberelFPTemplate template)
	{
		decode(template);
	}

	static int enrollTemplate(WelberelFPBase base, WelberelFPTemplate template, int id)
	{
		return enroll(base, decode(template), template.code, template.fingerIndex, id);
	}

	static IdentifyResult identifyTemplate(WelberelFPBase base, WelberelFPTemplate fptt)
	{
		return identify(base, decode(fptt));
	}

	/** The score when it reaches the threshold, else 0. */
	static synchronized int verifyTemplate(WelberelFPBase base, WelberelFPTemplate fptt, int id)
	{
		int score = score(base, new FingerprintMatcher(decode(fptt)).match(record(base, id).template()));
		return score >= THRESHOLD ? score : 0;
	}

	static int[] searchCandidatesTemplate(WelberelFPBase base, WelberelFPTemplate fptt)
	{
		return candidates(base, decode(fptt));
	}

	/** The flags go to the vendor's engine; the stand-in keeps none. */
	static int enrollImage(WelberelFPBase base, WelberelFPImage image, int resolution, String code, int id, int flags)
	{
		store(base);
		return enroll(base, extract(image, resolution), code, -1, id);
	}

	/** Adds the sample when the buffer is empty or it matches the first sample. */
	static boolean mergeImage(WelberelFPBase base, WelberelFPImage image, int resolution)
	{
		FingerprintTemplate sample = extract(image, resolution);
		synchronized (WelberelFPBaseStandIn.class)
		{
			List<FingerprintTemplate> merged = engine(base).merged;
			if (!merged.isEmpty() && score(base, new FingerprintMatcher(merged.get(0)).match(sample)) < THRESHOLD)
				return false;
			merged.add(sample);
			return true;
		}
	}

	/** Enrols the sample that matches the others best, then empties the buffer. */
	static synchronized int enrollMerged(WelberelFPBase base, String code, int id, int flags)
	{
		List<FingerprintTemplate> merged = engine(base).merged;
		if (merged.isEmpty()) throw new WelberelFPException("No merged samples");
		FingerprintTemplate best = null;
		double bestScore = -1;
		for (FingerprintTemplate sample : merged)
		{
			FingerprintMatcher matcher = new FingerprintMatcher(sample);
			double score = 0;
			for (FingerprintTemplate other : merged)
				if (other != sample) score += matcher.match(other);
			if (score > bestScore)
			{
				best = sample;
				bestScore = score;
			}
		}
		int result = enroll(base, best, code, -1, id);
		merged.clear();
		return result;
	}

	static synchronized void resetMerge(WelberelFPBase base)
	{
		engine(base).merged.clear();
	}

	static IdentifyResult identifyImage(WelberelFPBase base, WelberelFPImage image, int resolution)
	{
		store(base);
		return identify(base, extract(image, resolution));
	}

	static int[] searchCandidatesImage(WelberelFPBase base, WelberelFPImage image, int resolution)
	{
		store(base);
		return candidates(base, extract(image, resolution));
	}

	/** The vendor's server commands are unknown: the stand-in server refuses every one. */
	static String executeExternal(WelberelFPBase base, String value)
	{
		throw new WelberelFPException("The server refuses the command \"" + value + "\"");
	}
}
