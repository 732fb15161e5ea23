/*
 * Maps algorithm error codes to message templates and turns a code into its template. The table is
 * static and is built once, when the class is initialised. Each ALG_ constant is the prefix
 * followed by a letter and three digits, and MINE_E001 is the one code without the prefix.
 * getMessageByCode checks the local table first and passes any miss to DataSetExceptionCodeDefs,
 * so one call covers both tables. Templates hold ${name} placeholders that
 * MineMessageException.getMessage later fills from the exception's custom messages. A placeholder
 * with no matching entry stays in the text unchanged.
 */
package com.valdarex.tempo.exception.mine.algorithm;

import com.valdarex.tempo.exception.mine.dataset.DataSetExceptionCodeDefs;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 描述：异常代码库2
 *
 *
 */
public class AlgorithmExceptionCodeDefs {

	/**
	 * Prepended to every ALG_ constant. The static block keys codeMessageDef by these constants,
	 * so changing the prefix moves every key with it. A caller passing a literal such as
	 * "ALG-A001" would then no longer find its template.
	 */
	public static final String ALGORITHM_EXCEPTION_PREFIX= "ALG-";

	/**
	 * ALG_A000 has no entry in codeMessageDef, so a lookup for it is passed to
	 * DataSetExceptionCodeDefs.
	 */
	public static final String ALG_A000 = ALGORITHM_EXCEPTION_PREFIX + "A000";

	/**
	 * L000 through L005 have no entries in codeMessageDef either, and their lookups are passed to
	 * DataSetExceptionCodeDefs.
	 */
	public static final String ALG_L000 = ALGORITHM_EXCEPTION_PREFIX + "L000";

	public static final String ALG_L001 = ALGORITHM_EXCEPTION_PREFIX + "L001";
	public static final String ALG_L002 = ALGORITHM_EXCEPTION_PREFIX + "L002";
	public static final String ALG_L003 = ALGORITHM_EXCEPTION_PREFIX + "L003";
	public static final String ALG_L004 = ALGORITHM_EXCEPTION_PREFIX + "L004";
	public static final String ALG_L005 = ALGORITHM_EXCEPTION_PREFIX + "L005";

	/**
	 * A001 through A004 all have templates. A001, A002 and A004 expect a colName custom message,
	 * and A003 takes none. For example, ALG_A001 with colName set to "age" reads "The type of
	 * column age is illegal."
	 */
	public static final String ALG_A001 = ALGORITHM_EXCEPTION_PREFIX + "A001";
	public static final String ALG_A002 = ALGORITHM_EXCEPTION_PREFIX + "A002";
	public static final String ALG_A003 = ALGORITHM_EXCEPTION_PREFIX + "A003";
	public static final String ALG_A004 = ALGORITHM_EXCEPTION_PREFIX + "A004";

	/**
	 * V001 through V007, V009 and V010 through V015 have templates in this table, and V008 does
	 * not.
	 */
	public static final String ALG_V001 = ALGORITHM_EXCEPTION_PREFIX + "V001";
	public static final String ALG_V002 = ALGORITHM_EXCEPTION_PREFIX + "V002";
	public static final String ALG_V003 = ALGORITHM_EXCEPTION_PREFIX + "V003";
	public static final String ALG_V004 = ALGORITHM_EXCEPTION_PREFIX + "V004";
	public static final String ALG_V005 = ALGORITHM_EXCEPTION_PREFIX + "V005";
	public static final String ALG_V006 = ALGORITHM_EXCEPTION_PREFIX + "V006";
	public static final String ALG_V007 = ALGORITHM_EXCEPTION_PREFIX + "V007";
	public static final String ALG_V008 = ALGORITHM_EXCEPTION_PREFIX + "V008";
	public static final String ALG_V010 = ALGORITHM_EXCEPTION_PREFIX + "V010";
	public static final String ALG_V011 = ALGORITHM_EXCEPTION_PREFIX + "V011";
	public static final String ALG_V012 = ALGORITHM_EXCEPTION_PREFIX + "V012";
	public static final String ALG_V013 = ALGORITHM_EXCEPTION_PREFIX + "V013";
	public static final String ALG_V014 = ALGORITHM_EXCEPTION_PREFIX + "V014";
	/**
	 * V009 is declared after V014. Keys are matched by string value, so the order of declaration
	 * has no effect on lookup.
	 */
	public static final String ALG_V009 = ALGORITHM_EXCEPTION_PREFIX + "V009";

	/**
	 * C001 through C006 and C008 through C015 have templates, and C007 and C016 do not. C001 and
	 * C003 need both the actual and the maximum count: rowNum 5000 with maxRowNum 1000 gives "The
	 * row number of 5000 is more than the maximum row number of 1000."
	 */
	public static final String ALG_C001 = ALGORITHM_EXCEPTION_PREFIX + "C001";
	public static final String ALG_C002 = ALGORITHM_EXCEPTION_PREFIX + "C002";
	public static final String ALG_C003 = ALGORITHM_EXCEPTION_PREFIX + "C003";
	public static final String ALG_C004 = ALGORITHM_EXCEPTION_PREFIX + "C004";
	public static final String ALG_C005 = ALGORITHM_EXCEPTION_PREFIX + "C005";
	/**
	 * C006's template takes an info custom message, which is placed after "detailed as".
	 */
	public static final String ALG_C006 = ALGORITHM_EXCEPTION_PREFIX + "C006";
	public static final String ALG_C007 = ALGORITHM_EXCEPTION_PREFIX + "C007";
	public static final String ALG_C008 = ALGORITHM_EXCEPTION_PREFIX + "C008";
	public static final String ALG_C009 = ALGORITHM_EXCEPTION_PREFIX + "C009";
	public static final String ALG_C010 = ALGORITHM_EXCEPTION_PREFIX + "C010";
	public static final String ALG_C011 = ALGORITHM_EXCEPTION_PREFIX + "C011";
	public static final String ALG_C012 = ALGORITHM_EXCEPTION_PREFIX + "C012";

	/**
	 * P001 and P002 both take a param entry, which is substituted into the text. P001's template
	 * is in English and P002's is in Chinese.
	 */
	public static final String ALG_P001 = ALGORITHM_EXCEPTION_PREFIX + "P001";
	public static final String ALG_P002 = ALGORITHM_EXCEPTION_PREFIX + "P002";

	/**
	 * Of the E codes, only E001 and E005 have templates in codeMessageDef. Every other E code is
	 * resolved through DataSetExceptionCodeDefs.
	 */
	public static final String ALG_E001 = ALGORITHM_EXCEPTION_PREFIX + "E001";
	public static final String ALG_E002 = ALGORITHM_EXCEPTION_PREFIX + "E002";
	public static final String ALG_E003 = ALGORITHM_EXCEPTION_PREFIX + "E003";
	public static final String ALG_E004 = ALGORITHM_EXCEPTION_PREFIX + "E004";
	public static final String ALG_E005 = ALGORITHM_EXCEPTION_PREFIX + "E005";
	public static final String ALG_E006 = ALGORITHM_EXCEPTION_PREFIX + "E006";
	public static final String ALG_E007 = ALGORITHM_EXCEPTION_PREFIX + "E007";
	public static final String ALG_E008 = ALGORITHM_EXCEPTION_PREFIX + "E008";
	public static final String ALG_E009 = ALGORITHM_EXCEPTION_PREFIX + "E009";
	public static final String ALG_E010 = ALGORITHM_EXCEPTION_PREFIX + "E010";
	public static final String ALG_E011 = ALGORITHM_EXCEPTION_PREFIX + "E011";
	public static final String ALG_E012 = ALGORITHM_EXCEPTION_PREFIX + "E012";
	public static final String ALG_E013 = ALGORITHM_EXCEPTION_PREFIX + "E013";
	public static final String ALG_E014 = ALGORITHM_EXCEPTION_PREFIX + "E014";
	public static final String ALG_E015 = ALGORITHM_EXCEPTION_PREFIX + "E015";
	public static final String ALG_E016 = ALGORITHM_EXCEPTION_PREFIX + "E016";
	public static final String ALG_E017 = ALGORITHM_EXCEPTION_PREFIX + "E017";
	public static final String ALG_E018 = ALGORITHM_EXCEPTION_PREFIX + "E018";
	public static final String ALG_E019 = ALGORITHM_EXCEPTION_PREFIX + "E019";
	public static final String ALG_E020 = ALGORITHM_EXCEPTION_PREFIX + "E020";
	public static final String ALG_E021 = ALGORITHM_EXCEPTION_PREFIX + "E021";
	public static final String ALG_E022 = ALGORITHM_EXCEPTION_PREFIX + "E022";
	public static final String ALG_E023 = ALGORITHM_EXCEPTION_PREFIX + "E023";
	public static final String ALG_E024 = ALGORITHM_EXCEPTION_PREFIX + "E024";
	public static final String ALG_E025 = ALGORITHM_EXCEPTION_PREFIX + "E025";
	public static final String ALG_E026 = ALGORITHM_EXCEPTION_PREFIX + "E026";
	public static final String ALG_E027 = ALGORITHM_EXCEPTION_PREFIX + "E027";
	public static final String ALG_E028 = ALGORITHM_EXCEPTION_PREFIX + "E028";
	public static final String ALG_E029 = ALGORITHM_EXCEPTION_PREFIX + "E029";
	public static final String ALG_E030 = ALGORITHM_EXCEPTION_PREFIX + "E030";
	public static final String ALG_E031 = ALGORITHM_EXCEPTION_PREFIX + "E031";
	public static final String ALG_E032 = ALGORITHM_EXCEPTION_PREFIX + "E032";
	public static final String ALG_E033 = ALGORITHM_EXCEPTION_PREFIX + "E033";
	public static final String ALG_E034 = ALGORITHM_EXCEPTION_PREFIX + "E034";
	public static final String ALG_E035 = ALGORITHM_EXCEPTION_PREFIX + "E035";
	public static final String ALG_E036 = ALGORITHM_EXCEPTION_PREFIX + "E036";
	public static final String ALG_E037 = ALGORITHM_EXCEPTION_PREFIX + "E037";
	public static final String ALG_E038 = ALGORITHM_EXCEPTION_PREFIX + "E038";
	public static final String ALG_E039 = ALGORITHM_EXCEPTION_PREFIX + "E039";
	public static final String ALG_E040 = ALGORITHM_EXCEPTION_PREFIX + "E040";
	public static final String ALG_E041 = ALGORITHM_EXCEPTION_PREFIX + "E041";
	public static final String ALG_E042 = ALGORITHM_EXCEPTION_PREFIX + "E042";
	public static final String ALG_E043 = ALGORITHM_EXCEPTION_PREFIX + "E043";
	public static final String ALG_E044 = ALGORITHM_EXCEPTION_PREFIX + "E044";
	public static final String ALG_E045 = ALGORITHM_EXCEPTION_PREFIX + "E045";
	public static final String ALG_E046 = ALGORITHM_EXCEPTION_PREFIX + "E046";
	public static final String ALG_E047 = ALGORITHM_EXCEPTION_PREFIX + "E047";
	public static final String ALG_E048 = ALGORITHM_EXCEPTION_PREFIX + "E048";
	public static final String ALG_E049 = ALGORITHM_EXCEPTION_PREFIX + "E049";
	public static final String ALG_E050 = ALGORITHM_EXCEPTION_PREFIX + "E050";
	public static final String ALG_E051 = ALGORITHM_EXCEPTION_PREFIX + "E051";
	public static final String ALG_E052 = ALGORITHM_EXCEPTION_PREFIX + "E052";
	public static final String ALG_E053 = ALGORITHM_EXCEPTION_PREFIX + "E053";
	public static final String ALG_E054 = ALGORITHM_EXCEPTION_PREFIX + "E054";
	public static final String ALG_E055 = ALGORITHM_EXCEPTION_PREFIX + "E055";
	public static final String ALG_E056 = ALGORITHM_EXCEPTION_PREFIX + "E056";
	public static final String ALG_E057 = ALGORITHM_EXCEPTION_PREFIX + "E057";
	public static final String ALG_E058 = ALGORITHM_EXCEPTION_PREFIX + "E058";
	public static final String ALG_E059 = ALGORITHM_EXCEPTION_PREFIX + "E059";
	public static final String ALG_E060 = ALGORITHM_EXCEPTION_PREFIX + "E060";
	public static final String ALG_E061 = ALGORITHM_EXCEPTION_PREFIX + "E061";
	public static final String ALG_E062 = ALGORITHM_EXCEPTION_PREFIX + "E062";
	public static final String ALG_E063 = ALGORITHM_EXCEPTION_PREFIX + "E063";
	public static final String ALG_E064 = ALGORITHM_EXCEPTION_PREFIX + "E064";
	public static final String ALG_E065 = ALGORITHM_EXCEPTION_PREFIX + "E065";
	public static final String ALG_E066 = ALGORITHM_EXCEPTION_PREFIX + "E066";
	public static final String ALG_E067 = ALGORITHM_EXCEPTION_PREFIX + "E067";
	public static final String ALG_E068 = ALGORITHM_EXCEPTION_PREFIX + "E068";
	public static final String ALG_E069 = ALGORITHM_EXCEPTION_PREFIX + "E069";
	public static final String ALG_E070 = ALGORITHM_EXCEPTION_PREFIX + "E070";
	public static final String ALG_E071 = ALGORITHM_EXCEPTION_PREFIX + "E071";
	public static final String ALG_E072 = ALGORITHM_EXCEPTION_PREFIX + "E072";
	public static final String ALG_E073 = ALGORITHM_EXCEPTION_PREFIX + "E073";
	public static final String ALG_E074 = ALGORITHM_EXCEPTION_PREFIX + "E074";
	public static final String ALG_E075 = ALGORITHM_EXCEPTION_PREFIX + "E075";
	public static final String ALG_E076 = ALGORITHM_EXCEPTION_PREFIX + "E076";
	public static final String ALG_E077 = ALGORITHM_EXCEPTION_PREFIX + "E077";
	public static final String ALG_E078 = ALGORITHM_EXCEPTION_PREFIX + "E078";
	public static final String ALG_E079 = ALGORITHM_EXCEPTION_PREFIX + "E079";
	public static final String ALG_E080 = ALGORITHM_EXCEPTION_PREFIX + "E080";
	public static final String ALG_E081 = ALGORITHM_EXCEPTION_PREFIX + "E081";
	public static final String ALG_E082 = ALGORITHM_EXCEPTION_PREFIX + "E082";
	public static final String ALG_E083 = ALGORITHM_EXCEPTION_PREFIX + "E083";
	public static final String ALG_E084 = ALGORITHM_EXCEPTION_PREFIX + "E084";
	public static final String ALG_E085 = ALGORITHM_EXCEPTION_PREFIX + "E085";
	public static final String ALG_E086 = ALGORITHM_EXCEPTION_PREFIX + "E086";
	public static final String ALG_E087 = ALGORITHM_EXCEPTION_PREFIX + "E087";
	public static final String ALG_E088 = ALGORITHM_EXCEPTION_PREFIX + "E088";
	public static final String ALG_E089 = ALGORITHM_EXCEPTION_PREFIX + "E089";
	public static final String ALG_E090 = ALGORITHM_EXCEPTION_PREFIX + "E090";
	public static final String ALG_E091 = ALGORITHM_EXCEPTION_PREFIX + "E091";
	public static final String ALG_E092 = ALGORITHM_EXCEPTION_PREFIX + "E092";
	public static final String ALG_E093 = ALGORITHM_EXCEPTION_PREFIX + "E093";
	public static final String ALG_E094 = ALGORITHM_EXCEPTION_PREFIX + "E094";
	public static final String ALG_E095 = ALGORITHM_EXCEPTION_PREFIX + "E095";
	public static final String ALG_E096 = ALGORITHM_EXCEPTION_PREFIX + "E096";
	public static final String ALG_E097 = ALGORITHM_EXCEPTION_PREFIX + "E097";
	public static final String ALG_E098 = ALGORITHM_EXCEPTION_PREFIX + "E098";
	public static final String ALG_E099 = ALGORITHM_EXCEPTION_PREFIX + "E099";
	public static final String ALG_E100 = ALGORITHM_EXCEPTION_PREFIX + "E100";
	public static final String ALG_E101 = ALGORITHM_EXCEPTION_PREFIX + "E101";
	public static final String ALG_E102 = ALGORITHM_EXCEPTION_PREFIX + "E102";
	public static final String ALG_E103 = ALGORITHM_EXCEPTION_PREFIX + "E103";
	public static final String ALG_E104 = ALGORITHM_EXCEPTION_PREFIX + "E104";
	public static final String ALG_E105 = ALGORITHM_EXCEPTION_PREFIX + "E105";
	public static final String ALG_E106 = ALGORITHM_EXCEPTION_PREFIX + "E106";
	public static final String ALG_E107 = ALGORITHM_EXCEPTION_PREFIX + "E107";
	public static final String ALG_E108 = ALGORITHM_EXCEPTION_PREFIX + "E108";
	public static final String ALG_E109 = ALGORITHM_EXCEPTION_PREFIX + "E109";
	public static final String ALG_E110 = ALGORITHM_EXCEPTION_PREFIX + "E110";
	public static final String ALG_E111 = ALGORITHM_EXCEPTION_PREFIX + "E111";
	public static final String ALG_E112 = ALGORITHM_EXCEPTION_PREFIX + "E112";
	public static final String ALG_E113 = ALGORITHM_EXCEPTION_PREFIX + "E113";
	public static final String ALG_E114 = ALGORITHM_EXCEPTION_PREFIX + "E114";
	public static final String ALG_E115 = ALGORITHM_EXCEPTION_PREFIX + "E115";
	public static final String ALG_E116 = ALGORITHM_EXCEPTION_PREFIX + "E116";
	public static final String ALG_E117 = ALGORITHM_EXCEPTION_PREFIX + "E117";
	public static final String ALG_E118 = ALGORITHM_EXCEPTION_PREFIX + "E118";
	public static final String ALG_E119 = ALGORITHM_EXCEPTION_PREFIX + "E119";
	public static final String ALG_E120 = ALGORITHM_EXCEPTION_PREFIX + "E120";
	public static final String ALG_E121 = ALGORITHM_EXCEPTION_PREFIX + "E121";
	public static final String ALG_E122 = ALGORITHM_EXCEPTION_PREFIX + "E122";
	public static final String ALG_E123 = ALGORITHM_EXCEPTION_PREFIX + "E123";
	public static final String ALG_E124 = ALGORITHM_EXCEPTION_PREFIX + "E124";
	public static final String ALG_E125 = ALGORITHM_EXCEPTION_PREFIX + "E125";
	public static final String ALG_E126 = ALGORITHM_EXCEPTION_PREFIX + "E126";
	public static final String ALG_E127 = ALGORITHM_EXCEPTION_PREFIX + "E127";
	public static final String ALG_E128 = ALGORITHM_EXCEPTION_PREFIX + "E128";
	public static final String ALG_E129 = ALGORITHM_EXCEPTION_PREFIX + "E129";
	public static final String ALG_E130 = ALGORITHM_EXCEPTION_PREFIX + "E130";
	public static final String ALG_E131 = ALGORITHM_EXCEPTION_PREFIX + "E131";
	public static final String ALG_E132 = ALGORITHM_EXCEPTION_PREFIX + "E132";
	public static final String ALG_E133 = ALGORITHM_EXCEPTION_PREFIX + "E133";
	public static final String ALG_E134 = ALGORITHM_EXCEPTION_PREFIX + "E134";
	public static final String ALG_E135 = ALGORITHM_EXCEPTION_PREFIX + "E135";
	public static final String ALG_E136 = ALGORITHM_EXCEPTION_PREFIX + "E136";
	public static final String ALG_E137 = ALGORITHM_EXCEPTION_PREFIX + "E137";
	public static final String ALG_E138 = ALGORITHM_EXCEPTION_PREFIX + "E138";
	public static final String ALG_E139 = ALGORITHM_EXCEPTION_PREFIX + "E139";
	public static final String ALG_E140 = ALGORITHM_EXCEPTION_PREFIX + "E140";
	public static final String ALG_E141 = ALGORITHM_EXCEPTION_PREFIX + "E141";
	public static final String ALG_E142 = ALGORITHM_EXCEPTION_PREFIX + "E142";
	public static final String ALG_E143 = ALGORITHM_EXCEPTION_PREFIX + "E143";
	public static final String ALG_E144 = ALGORITHM_EXCEPTION_PREFIX + "E144";
	public static final String ALG_E145 = ALGORITHM_EXCEPTION_PREFIX + "E145";
	public static final String ALG_E146 = ALGORITHM_EXCEPTION_PREFIX + "E146";
	public static final String ALG_E147 = ALGORITHM_EXCEPTION_PREFIX + "E147";
	public static final String ALG_E148 = ALGORITHM_EXCEPTION_PREFIX + "E148";
	public static final String ALG_E149 = ALGORITHM_EXCEPTION_PREFIX + "E149";
	public static final String ALG_E150 = ALGORITHM_EXCEPTION_PREFIX + "E150";
	public static final String ALG_E151 = ALGORITHM_EXCEPTION_PREFIX + "E151";
	public static final String ALG_E152 = ALGORITHM_EXCEPTION_PREFIX + "E152";
	public static final String ALG_E153 = ALGORITHM_EXCEPTION_PREFIX + "E153";
	public static final String ALG_E154 = ALGORITHM_EXCEPTION_PREFIX + "E154";
	public static final String ALG_E155 = ALGORITHM_EXCEPTION_PREFIX + "E155";
	public static final String ALG_E156 = ALGORITHM_EXCEPTION_PREFIX + "E156";
	public static final String ALG_E157 = ALGORITHM_EXCEPTION_PREFIX + "E157";
	public static final String ALG_E158 = ALGORITHM_EXCEPTION_PREFIX + "E158";
	public static final String ALG_E159 = ALGORITHM_EXCEPTION_PREFIX + "E159";
	public static final String ALG_E160 = ALGORITHM_EXCEPTION_PREFIX + "E160";
	public static final String ALG_E161 = ALGORITHM_EXCEPTION_PREFIX + "E161";
	public static final String ALG_E162 = ALGORITHM_EXCEPTION_PREFIX + "E162";
	public static final String ALG_E163 = ALGORITHM_EXCEPTION_PREFIX + "E163";
	public static final String ALG_E164 = ALGORITHM_EXCEPTION_PREFIX + "E164";
	public static final String ALG_E165 = ALGORITHM_EXCEPTION_PREFIX + "E165";
	public static final String ALG_E166 = ALGORITHM_EXCEPTION_PREFIX + "E166";
	public static final String ALG_E167 = ALGORITHM_EXCEPTION_PREFIX + "E167";
	public static final String ALG_E168 = ALGORITHM_EXCEPTION_PREFIX + "E168";
	public static final String ALG_E169 = ALGORITHM_EXCEPTION_PREFIX + "E169";
	public static final String ALG_E170 = ALGORITHM_EXCEPTION_PREFIX + "E170";
	public static final String ALG_E171 = ALGORITHM_EXCEPTION_PREFIX + "E171";
	public static final String ALG_E172 = ALGORITHM_EXCEPTION_PREFIX + "E172";
	public static final String ALG_E173 = ALGORITHM_EXCEPTION_PREFIX + "E173";
	public static final String ALG_E174 = ALGORITHM_EXCEPTION_PREFIX + "E174";	
	public static final String ALG_E175 = ALGORITHM_EXCEPTION_PREFIX + "E175";
	public static final String ALG_E176 = ALGORITHM_EXCEPTION_PREFIX + "E176";
	public static final String ALG_E177 = ALGORITHM_EXCEPTION_PREFIX + "E177";
	public static final String ALG_E178 = ALGORITHM_EXCEPTION_PREFIX + "E178";
	public static final String ALG_E179 = ALGORITHM_EXCEPTION_PREFIX + "E179";	
	
	/**
	 * E180 through E192 follow the same pattern and, like most E codes, have no templates here.
	 */
	public static final String ALG_E180 = ALGORITHM_EXCEPTION_PREFIX + "E180";	
	public static final String ALG_E181 = ALGORITHM_EXCEPTION_PREFIX + "E181";	
	public static final String ALG_E182 = ALGORITHM_EXCEPTION_PREFIX + "E182";	
	public static final String ALG_E183 = ALGORITHM_EXCEPTION_PREFIX + "E183";	
	public static final String ALG_E184 = ALGORITHM_EXCEPTION_PREFIX + "E184";
	public static final String ALG_E185 = ALGORITHM_EXCEPTION_PREFIX + "E185";
	public static final String ALG_E186 = ALGORITHM_EXCEPTION_PREFIX + "E186";	
	public static final String ALG_E187 = ALGORITHM_EXCEPTION_PREFIX + "E187";		
	public static final String ALG_E188 = ALGORITHM_EXCEPTION_PREFIX + "E188";
	public static final String ALG_E189 = ALGORITHM_EXCEPTION_PREFIX + "E189";
	public static final String ALG_E190 = ALGORITHM_EXCEPTION_PREFIX + "E190";
	public static final String ALG_E191 = ALGORITHM_EXCEPTION_PREFIX + "E191";
	public static final String ALG_E192 = ALGORITHM_EXCEPTION_PREFIX + "E192";
	
	/**
	 * S001 and S002 have no templates in this table.
	 */
	public static final String ALG_S001 = ALGORITHM_EXCEPTION_PREFIX + "S001";
	public static final String ALG_S002 = ALGORITHM_EXCEPTION_PREFIX + "S002";
	
	public static final String ALG_V015 = ALGORITHM_EXCEPTION_PREFIX + "V015";
	
	/**
	 * C013, C014 and C015 have templates, and C016 does not. C013 takes colName and value, C014
	 * takes no placeholders, and C015 takes colName.
	 */
	public static final String ALG_C013 = ALGORITHM_EXCEPTION_PREFIX + "C013";
	public static final String ALG_C014 = ALGORITHM_EXCEPTION_PREFIX + "C014";
	public static final String ALG_C015 = ALGORITHM_EXCEPTION_PREFIX + "C015";
	public static final String ALG_C016 = ALGORITHM_EXCEPTION_PREFIX + "C016";

	/**
	 * The only code here without ALGORITHM_EXCEPTION_PREFIX. It also has no entry in
	 * codeMessageDef.
	 */
	public static final String MINE_E001 = "MINE-E001";
	/**
	 * Keys are the full prefixed code strings, and values are templates with ${...} placeholders.
	 * The map is filled by the static block below when the class is first initialised, and
	 * getMessageByCode only reads it after that.
	 */
	private static Map<String, String> codeMessageDef = new HashMap<String, String>();
	static {
		// The order of puts does not affect lookup, but a second put for the same code would
		// replace the first template. Placeholder names must match the keys given to
		// putCustomMessage exactly, including case, because MineMessageException builds a regex
		// from each key.
		codeMessageDef.put(ALG_A001, "The type of column ${colName} is illegal.");
		codeMessageDef.put(ALG_A002, "The name of column ${colName} is different with train data.");
		codeMessageDef.put(ALG_A003, "The amount of columns is illegal.");
		codeMessageDef.put(ALG_A004, "The column name of ${colName} contains forbidden characters.");

		codeMessageDef.put(ALG_V001, "The column of ${colName} contains null value.");
		codeMessageDef.put(ALG_V002, "Nominal attribute of ${colName} contains value out of the range.");
		// V003 needs two entries, colName and maxNominal. If only colName is set, the text keeps
		// the literal ${maxNominal}.
		codeMessageDef.put(ALG_V003, "The number of value in nominal attribute of ${colName} is more than ${maxNominal}.");
		codeMessageDef.put(ALG_V004, "Numeric overflow occured.");
		codeMessageDef.put(ALG_V005, "The column of ${colName} just has single vlaue.");

		codeMessageDef.put(ALG_C001, "The row number of ${rowNum} is more than the maximum row number of ${maxRowNum}.");
		codeMessageDef.put(ALG_C002, "The row number of ${rowNum} is too small.");
		codeMessageDef.put(ALG_C003, "The column number of ${colNum} is more than the maximum column number of ${maxColNum}.");
		codeMessageDef.put(ALG_C004, "The column number of ${colNum} is too small.");
		// C005 substitutes rowNum and colNum together in one sentence, so both entries should be
		// present for the text to be complete.
		codeMessageDef.put(ALG_C005, "The row number of ${rowNum} and column number of ${colNum} didn't confirm to computational requirement.");
		codeMessageDef.put(ALG_C006, "The dataset doesnot apply to this algorithm, detailed as ${info}.");	

		codeMessageDef.put(ALG_P001, "The value of ${param} should be reset.");	
		codeMessageDef.put(ALG_P002, "${param}大于样本个数，请重新设置！");	

		// E001's template has no placeholders, so custom messages put on the exception do not
		// change its text.
		codeMessageDef.put(ALG_E001, "Unexcepted error occurred.");
		codeMessageDef.put(ALG_V006, "自变量必须有序");
		codeMessageDef.put(ALG_V007, "The value of the input data is invalid for current algorithm.");
		codeMessageDef.put(ALG_C008, "The input data of Apply Model contains the column named prediction.");
		codeMessageDef.put(ALG_C009, "The algorithm supports only two categories.");
		codeMessageDef.put(ALG_C010, "列名：${colName}与算法关键字冲突，请重命名该列名");
		
		// V010 and V011 substitute both the column name and the value it holds. V012, V013 and
		// V014 below substitute only colName.
		codeMessageDef.put(ALG_V010, "此名词列 ${colName}的值 ${value} 无法被转化为数值");
		codeMessageDef.put(ALG_V011, "此名词列 ${colName}的值 ${value} 长度不足");
		codeMessageDef.put(ALG_V012, "数值列 ${colName}存在负值或者零无法转化");
		codeMessageDef.put(ALG_V014, "数值列 ${colName}存在负值无法转化");
		codeMessageDef.put(ALG_V013, "列 ${colName}无法被转化为日期型");
		codeMessageDef.put(ALG_C011, "变量重要性无法计算,请取消选择计算变量重要性");
		codeMessageDef.put(ALG_C012, "用于分类评估的数据集中未找到预测类别列,请检查分类评估前是否进行了模型利用！");
		// V009 is registered after the V010 to V014 entries and takes colName.
		codeMessageDef.put(ALG_V009,"节点设置的${colName}列内容有重复，内容必须不能重复");
		// V015 takes colName and value, and value is placed after "forbidden characters".
		codeMessageDef.put(ALG_V015, "The column of ${colName} contains forbidden characters ${value}.");
		
		codeMessageDef.put(ALG_C013, "名词列 ${colName}的值不包含字符 ${value}");
		codeMessageDef.put(ALG_C014, "分类评估时，在数据集中未找到类标列！请检查该数据集是否设置了'因变量'！");
		// E005 is the only E code besides E001 with a template here, and it has no placeholders.
		codeMessageDef.put(ALG_E005,"分类评估节点不能用于其它类型模型的评估！请检查所连接的流是否合理！");
		codeMessageDef.put(ALG_C015, "列${colName}变量重要性无法计算");		
	}

	/**
	 * Returns the local template when one exists. Otherwise it returns whatever
	 * DataSetExceptionCodeDefs gives for the same code, which may be null. A null code finds
	 * nothing in the HashMap, so it is passed on as well.
	 */
	public static String getMessageByCode(String code) {

		String ms1 = codeMessageDef.get(code);
		if (ms1 != null) {
			// ms1 already holds this value. The map is not changed after the static block, so the
			// second get returns the same template.
			return codeMessageDef.get(code);
		} else {
			// Because of this delegation, a code defined in either table resolves through this
			// method alone.
			String ms2 = DataSetExceptionCodeDefs.getMessageByCode(code);
			return ms2;
		}
	}
}
