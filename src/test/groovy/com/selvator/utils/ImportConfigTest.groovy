/*
 * JUnit tests that run ImportConfig through RunTestCase's runners on the stub host and assert what
 * it leaves in step properties, the context and the project. Each workbook is written with Apache
 * POI into a temporary folder and read back by the script steps. The loop tests add a Record step
 * that collects one [Value, request] pair per pass into context.passes. The mail tests write a
 * session file and a mailbox page, then hand them to the REST steps as file: URLs, so no network
 * is used.
 */
package com.selvator.utils

import example.RunTestCase
import host.GroovyScriptStep
import host.Log
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertThrows

class ImportConfigTest {
    /**
     * The loop tests expect {user} and {points} to be filled from the current group and
     * {Project_email} from the project's email property.
     */
    static final TEMPLATE = '{"user":"{user}","points":{points},"mail":"{Project_email}"}'

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /** Writes one sheet; a Date becomes a date-formatted cell and a text starting with "=" a formula. */
    File workbook(List rows) {
        def book = new XSSFWorkbook()
        def sheet = book.createSheet("Accounts")
        def dateStyle = book.createCellStyle()
        dateStyle.dataFormat = book.creationHelper.createDataFormat().getFormat("yyyy-mm-dd")
        rows.eachWithIndex { values, rowIndex ->
            def row = sheet.createRow(rowIndex)
            values.eachWithIndex { value, colIndex ->
                def cell = value == null ? null : row.createCell(colIndex)
                if (value instanceof Date) {
                    cell.cellValue = value
                    cell.cellStyle = dateStyle
                } else if (value instanceof String && value.startsWith("=")) {
                    cell.cellFormula = value.substring(1)
                } else if (value != null) {
                    cell.cellValue = value
                }
            }
        }
        def file = new File(folder.root, "book.xlsx")
        file.withOutputStream { book.write(it) }
        file
    }

    File threeGroups() {
        // Row 0 is skipped. Row 1 has one group title every second column from column 2. Row 2
        // holds the template. Each later row holds a key and value pair per group, so Gold reads
        // columns 2 and 3.
        workbook([["skipped"],
                  ["", "", "Gold", "", "Silver", "", "Bronze", ""],
                  ["requestTemplate", TEMPLATE, "-", "-", "-", "-", "-", "-"],
                  [null, null, "user", "ann", "user", "bob", "user", "cid"],
                  [null, null, "points", 5, "points", 7.5, "points", true],
                  [null, null, new Date(), "x", "=1+1", "y"]])
    }

    /**
     * The default builds threeGroups again on each call and overwrites book.xlsx in the same
     * folder.
     */
    def loopRunner(smoke, File book = threeGroups()) {
        RunTestCase.loopRunner(book.absolutePath, "Accounts", smoke, "me@example.com")
    }

    def step(runner, name) {
        runner.testCase.getTestStepByName(name)
    }

    /** Runs the test case with a step after Property–Looper that records each pass. */
    def passes(runner, String extraScript = "") {
        // Index 4 puts Record right after Property–Looper and before Print pass. extraScript runs
        // before the pass is read, so it can change the loop's properties first.
        runner.testCase.testSteps.add(4, new GroovyScriptStep(name: "Record", script: extraScript + RunTestCase.READ_PASS +
                'context.passes = (context.passes ?: []) + [[value, request]]'))
        runner.run()
        runner.context.passes
    }

    @Test
    void importsTheSheetRelativeToTheProjectFolder() {
        def runner = RunTestCase.loopRunner("book.xlsx", "Accounts", "false", "me@example.com")
        // GroovyUtils takes the folder of this file as projectPath, so the relative "book.xlsx" is
        // expected to resolve there. The file itself is never created.
        runner.testCase.testSuite.project.file = new File(threeGroups().parentFile, "project.xml")

        runner.runTestStepByName("Import config")

        def inputData = step(runner, "InputData")
        assert inputData.getPropertyValue("requestTemplate") == TEMPLATE
        assert inputData.getPropertyValue("testGroupCount") == "3"
        assert step(runner, "Property–Looper").getPropertyValue("Count") == "1"
        assert runner.context.myGroupTitles == ["Gold", "Silver", "Bronze"]
        // Numbers are expected as "5.0". The date cell and the formula cell are expected as null.
        // Each list starts at column 2, so the last row yields four entries.
        assert runner.context.testSuiteParamList == [["user", "ann", "user", "bob", "user", "cid"],
                                                     ["points", "5.0", "points", "7.5", "points", "true"],
                                                     [null, "x", null, "y"]]
    }

    @Test
    void fullLoopRunsOnePassPerGroup() {
        def runner = loopRunner("false")

        // Each pass's Value is expected as its 1-based index and title, for example "2:Silver".
        // StopLoop is expected to be "T" once the last group has run.
        assert passes(runner) == [["1:Gold", '{"user":"ann","points":5.0,"mail":"me@example.com"}'],
                                  ["2:Silver", '{"user":"bob","points":7.5,"mail":"me@example.com"}'],
                                  ["3:Bronze", '{"user":"cid","points":true,"mail":"me@example.com"}']]
        assert step(runner, "Property–Looper").getPropertyValue("StopLoop") == "T"
    }

    @Test
    void oddTemplateRowShortRowsAndPlainValuesImport() {
        // Here the template row has one cell fewer than the titles, Gold's points are empty, and
        // the last row is short.
        def book = workbook([["skipped"],
                             ["", "", "Gold", "", "Silver", "", "Bronze", ""],
                             ["requestTemplate", TEMPLATE, "-", "-", "-", "-", "-"],
                             [null, null, "user", 'a$1b', "user", 'c\\d', "user", "cid"],
                             [null, null, "points", null, "points", 2, "points", 3],
                             ["note", "only"]])
        def runner = loopRunner("false", book)

        // The empty points cell leaves nothing after the colon. The $ and the backslash must come
        // out literally.
        assert passes(runner) == [["1:Gold", '{"user":"a$1b","points":,"mail":"me@example.com"}'],
                                  ["2:Silver", '{"user":"c\\d","points":2.0,"mail":"me@example.com"}'],
                                  ["3:Bronze", '{"user":"cid","points":3.0,"mail":"me@example.com"}']]
    }

    @Test
    void smokeModeRunsTheFirstGroupOnly() {
        def runner = loopRunner("true")

        assert passes(runner) == [["1:Gold", '{"user":"ann","points":5.0,"mail":"me@example.com"}']]
        // With smoke on, Count is expected to be 0 and only the first group runs.
        assert step(runner, "Property–Looper").getPropertyValue("Count") == "0"
    }

    @Test
    void trueSpelledOutAlsoEndsTheLoop() {
        for (stop in ["True", "true"]) {
            def runner = loopRunner("false")
            // The stop value is set inside Record during the first pass, so the loop must end
            // after "1:Gold" whichever spelling is used.
            def stopLoop = "testRunner.testCase.getTestStepByName('Property–Looper').setPropertyValue('StopLoop', '${stop}')\n"

            assert passes(runner, stopLoop)*.get(0) == ["1:Gold"]
        }
    }

    @Test
    void fillRequestParamsWithoutRequestLeavesTheRequest() {
        def runner = loopRunner("false")
        def config = new ImportConfig(runner, runner.context, runner.context.configFile, "Accounts", new Log())
        config.fillProperties()
        config.dataSourceNextValue()
        step(runner, "InputData").setPropertyValue("request", "before")

        // With false, the group's values must still reach InputData, but request must keep the
        // value set before the call.
        config.fillRequestParams(false)

        assert step(runner, "InputData").getPropertyValue("user") == "ann"
        assert step(runner, "InputData").getPropertyValue("request") == "before"
    }

    def mailRunner(subject) {
        // The folder name S-7781 in this path is what the test expects back as sessionId.
        def hello = new File(folder.root, "Session/S-7781/Hello.wssp")
        hello.parentFile.mkdirs()
        hello.text = "hello"
        def mailbox = new File(folder.root, "mailbox.html")
        mailbox.text = LISTING
        // toURI gives file: URLs, which RestRequestStepResult accepts as local endpoints.
        RunTestCase.mailRunner(hello.toURI().toString(), mailbox.toURI().toString(), subject)
    }

    /**
     * The unread-letter icon comes before "Welcome aboard", so its MSG=42 is the expected
     * messageId. "Old news" has the read icon.
     */
    static final LISTING = '''
        <img src="/SkinFiles/insiderd1/ISD_Custom/ReadLetter.gif"> Old news <a href="Message.wssp?MSG=11">open</a>
        <img src="/SkinFiles/insiderd1/ISD_Custom/UnreadLetter.gif"> Welcome aboard <a href="Message.wssp?MSG=42">open</a>'''

    @Test
    void storesSessionAndUnreadMessageId() {
        def runner = mailRunner("Welcome aboard")

        runner.runTestStepByName("Session and message id")

        def project = runner.testCase.testSuite.project
        assert project.getPropertyValue("sessionId") == "S-7781"
        assert project.getPropertyValue("messageId") == "42"
    }

    @Test
    void missingOrReadMessageThrows() {
        // A subject that is missing and a subject whose message is already read must both throw
        // and leave messageId unset.
        for (subject in ["Not there", "Old news"]) {
            def runner = mailRunner(subject)

            assertThrows(Exception) { runner.runTestStepByName("Session and message id") }
            assert runner.testCase.testSuite.project.getPropertyValue("messageId") == null
        }
    }
}
