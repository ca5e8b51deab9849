package com.melnero.utility.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Processes a template using the Velocity Engine.
 * 
 * Uses the apache-velocity jar.
 */
public class StringProcessor {
	/**
	 * A single shared engine, because Velocity can be initialised only once and every template
	 * goes through it.
	 */
	private static final StringProcessor INSTANCE = new StringProcessor();

	/** quick test to see if replacements are required */
	private static final Pattern CONTAINS_VAR = Pattern.compile(
			".*[$][!]?[a-zA-Z_{].*",
			Pattern.DOTALL);
	/** more thorough replacement of <code>$xx.xx()</code> patterns */
	private static final Pattern VAR1 = Pattern.compile(
			"[$][!]?[a-zA-Z_][a-zA-Z0-9_]*([.][a-zA-Z0-9_]*[(][^)]*[)])+");
	/** find to be replaced patterns of <code>$xx.xx</code> */
	private static final Pattern VAR2 = Pattern.compile(
			"[$][!]?[a-zA-Z_][a-zA-Z0-9_.]*");
	/** find to be replaced patterns of <code>${xx.xx}</code> */
	private static final Pattern VAR3 = Pattern.compile(
			"[$][!]?[{][^}]+[}]");
	/** to be replaced macros of #set($aaa .. ) #xxx(aaa) */
	private static final Pattern MACRO1 = Pattern.compile(
			"#[a-zA-Z][a-zA-Z0-9_]*\\s*[(][^)]+[)]\\s*");
	/** to be replaced macros of #else, #end */
	private static final Pattern MACRO2 = Pattern.compile(
			"#(else|end)\\s*", Pattern.CASE_INSENSITIVE);
	/** to be replaced comments */
	private static final Pattern COMMENT = Pattern.compile(
			"##.*\n");
	/** to be replaced unwanted spaces */
	private static final Pattern SPACES = Pattern.compile(
			"\\s+");

	private final VelocityEngine velocity;

	/*
	 * Creates the velocity engine and defines resource loader.
	 *
	 * Velocity initialization can only occur once so many templates have to be processed
	 * by the same engine.
	 */
	private StringProcessor() {
		Properties props = new Properties();
		// At most 50 parsers are pooled, which caps how many templates can be parsed at the same
		// time.
		props.put("parser.pool.size", "50");
		// The "srl" loader treats the resource name as the template text itself, so getTemplate is
		// given the content rather than a file name.
		props.put("resource.loader", "srl");
		props.put("srl.resource.loader.class", "com.melnero.utility.velocity.StringResourceLoader");
		props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
		props.put("runtime.log.logsystem.log4j.category", "StringProcessor");
		props.put("log4j.logger.StringProcessor", "WARN");

		velocity = new VelocityEngine();
		try {
			velocity.init(props);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Converts the template using the given map of values.
	 * @param aTemplate the template to parse
	 * @param aMap the map of values
	 * @return the string buffer of the results
	 */
	private StringWriter processTemplate(String aTemplate, Map<String, ? extends Object> aMap) {
		// The raw cast is needed because VelocityContext takes an untyped Map.
		return processTemplate(aTemplate, new VelocityContext((Map) aMap));
	}

	/**
	 * Converts the template using the given context of values.
	 * @param aTemplate the template to parse
	 * @param aCtx the context of values
	 * @return the string buffer of the results
	 */
	private StringWriter processTemplate(String aTemplate, VelocityContext aCtx) {
		try {
			StringWriter sw = new StringWriter();
			// The template text is also the cache key, so the same text is parsed once and reused
			// afterwards.
			Template template = velocity.getTemplate(aTemplate, "UTF-8");
			template.merge(aCtx, sw);
			return sw;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Converts the template using the given map of values.
	 * @param aTemplate the template to parse
	 * @param aMap the map of values
	 * @return the processed template
	 */
	public static String process(String aTemplate, Map<String, ? extends Object> aMap) {
		// A null template gives null instead of an exception.
		if (aTemplate != null) {
			return INSTANCE.processTemplate(aTemplate, aMap).toString();
		}
		return null;
	}

	/**
	 * Converts the template using the given context of values.
	 * @param aTemplate the template to parse
	 * @param aCtx the context of values
	 * @return the processed template
	 */
	public static String processv(String aTemplate, VelocityContext aCtx) {
		if (aTemplate != null) {
			return INSTANCE.processTemplate(aTemplate, aCtx).toString();
		}
		return null;
	}

	/**
	 * Is regular expression replacement going to have any effect?
	 * @param aTemplate the input.
	 * @return boolean
	 */
	public static boolean needsReplacement(String aTemplate) {
		// matches() has to cover the whole string, and DOTALL lets the leading and trailing .*
		// cross newlines. For example, "a\n$b" is true, but "cost $5" is false because $ must be
		// followed by a letter, "_", "{" or "!".
		return CONTAINS_VAR.matcher(aTemplate).matches();
	}

	/**
	 * Are regular expression macro replacements going to have any effect?
	 * @param aTemplate the input.
	 * @return boolean
	 */
	public static boolean hasMacros(String aTemplate) {
		// True when any macro, #else/#end or newline-terminated ## comment is found.
		if (MACRO1.matcher(aTemplate).find() || MACRO2.matcher(aTemplate).find() || COMMENT.matcher(aTemplate).find()) {
			return true;
		}
		return false;
	}

	/**
	 * Regular expression replacement of velocity identifiers and macro calls.
	 * @param aTemplate the input.
	 * @param aReplacement the value to replace the identifiers.
	 * @return the processed input.
	 */
	public static String replaceRefs(String aTemplate, String aReplacement) {
		String s = aTemplate;
		// replace macro calls and comments
		s = COMMENT.matcher(s).replaceAll(" ");
		// [^)]+ stops at the first ')', so "#foo(a(b))" leaves ")" behind.
		s = MACRO1.matcher(s).replaceAll(" ");
		s = MACRO2.matcher(s).replaceAll(" ");
		// remove excess spaces
		s = SPACES.matcher(s).replaceAll(" ").trim();
		// replace velocity identifiers
		s = VAR1.matcher(s).replaceAll(aReplacement);
		// VAR1 has already replaced whole method calls. Run alone, VAR2 would turn "$a1.b2(x, y)"
		// into "XXX(x, y)". Note that replaceAll reads "$" and "\" in aReplacement as group
		// references and escapes.
		s = VAR2.matcher(s).replaceAll(aReplacement);
		// "${...}" is not matched by VAR2, because VAR2 needs a letter or "_" after "$" or "$!".
		s = VAR3.matcher(s).replaceAll(aReplacement);
		return s;
	}

	/**
	 * Prints each sample followed by its replaceRefs output with "XXX", so the results can be
	 * checked by eye.
	 */
	public static void main(String[] args) {
		String[] ss = new String[]{
				"",
				"word",
				"two words",
				"$a",
				"$!a",
				"${a}",
				"$!{a}",
				"$a $b",
				"${a} ${b}",
				"$a b",
				"$a1 $b0b",
				"$!a1 $!b0b",
				"${a1} ${b0b}",
				"$aa.b",
				"${aa.b}",
				"$a1.b2()",
				"$a1.b2(x, y)",
				"$!a1.b2(x, y)",
				"$a1.b2(\"x\", $y)",
				"$a1.b2(3)",
				"${in}out",
				"$a1.b2(\"x\", $y).c3()",
				"#set($a \"hi\")\n#set ($b $a)\nhello",
				"hi##comment\nthere"
		};
		for (String s : ss) {
			System.out.println(s);
			System.out.println(replaceRefs(s, "XXX"));
		}
	}
}
