/*
 * Drives a data-driven loop inside a SoapUI test case from one worksheet of an Excel workbook,
 * which is read with Apache POI. fillProperties loads the sheet through the inner ExcelReader,
 * stores the group titles and parameter rows in the context, and sets the request template and
 * group count on the InputData step. dataSourceNextValue then picks the next group through the
 * Count, Value and StopLoop properties of the Property–Looper step. fillRequestParams copies that
 * group's parameters onto InputData and into the request text, and dataLoop either ends the loop
 * or jumps back to the data source step. getSessionAndEmailID stands apart: it pulls a session id
 * and a message id out of two mailbox REST responses into project properties.
 */
package com.selvator.utils

import com.eviware.soapui.support.GroovyUtils
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Holds the runner, context and log it is built with. Its methods share state only through test
 * step properties, project properties and the context variables myGroupTitles and
 * testSuiteParamList.
 */
public class ImportConfig {

    //global vars
    def log
    def testRunner
    def context

    /**
     * Default workbook name and sheet name; the one constructor overwrites both with its
     * arguments.
     */
    def configFile = "projectParameters.xlsx"
    def sheetPageName = "GUEST_RELATION.POINTS_DISCREPAN"
    def groovyUtils

    ImportConfig(testRunner, context, configFile, sheetPageName, log) {
        this.testRunner = testRunner
        this.context = context
        this.configFile = configFile
        this.sheetPageName = sheetPageName
        this.log = log
        // Built from the context so that fillProperties can resolve the workbook against the
        // project directory.
        this.groovyUtils = new GroovyUtils(context)

    }

    /**
     * Picks the next test group for the looper step and sets its Count, Value and StopLoop properties.
     */
    def dataSourceNextValue() {
        def counter = null
        def next = null
        def size = null
        def inputDataStep = testRunner.testCase.getTestStepByName("InputData")

        log.info("Start Groovy Script-DataSource")


        log.info("   load executed test list")
        def PROPERTY_SMOKE = "smoke"

        def propLoopTestStep = testRunner.testCase.getTestStepByName("Property–Looper")

        // Put here by fillProperties, which must run earlier in the same context.
        def theGroupTitles = context.myGroupTitles

        // Smoke mode runs only the first group: Value becomes "1:" plus the first title, Count is
        // reset to 0 and StopLoop is set at once, so dataLoop ends after one pass.
        if (testRunner.testCase.testSuite.project.getPropertyValue(PROPERTY_SMOKE).toBoolean().equals(true))  {
            log.info("       Apply Smoke Test Mode")

            def tempValue = "1:${theGroupTitles.get(0)}"

            propLoopTestStep.setPropertyValue("Value", tempValue)
            propLoopTestStep.setPropertyValue("Count", "0")

            log.info("      executing test: '${tempValue}'")

            log.info("Set Stop Loop  : T")
            return propLoopTestStep.setPropertyValue("StopLoop", "T")
        }
        log.info("       Apply Full Test Mode")

            // testGroupCount is written by fillProperties from the first data row.
            size = inputDataStep.getPropertyValue("testGroupCount").toInteger()
            log.info("   in config file exist " + size + " tests")
            propLoopTestStep.setPropertyValue("Total", size.toString())

            counter = propLoopTestStep.getPropertyValue("Count").toString()
            counter = counter.toInteger()
            // Count is 1-based while the title list is 0-based, hence counter - 1. Value takes the
            // form "<counter>:<title>", which fillRequestParams splits on the colon.
            def tempValue = counter.toString() + ":${theGroupTitles.get(counter - 1)}"
            propLoopTestStep.setPropertyValue("Value", tempValue)

            // Count advances by one per pass and only wraps to 0 once it has passed size. With
            // size 3 and Count 3, Value becomes "3:" plus the third title, Count becomes 4 and the
            // branch below sets StopLoop to T.
            next = counter > size ? 0 : counter + 1
            log.info("      Reading line : ${counter} / ${size}")
            log.info("    Next Value Is: " + next)

            propLoopTestStep.setPropertyValue("Count", next.toString())
            log.info("Value '${tempValue}' -- updated in ${propLoopTestStep.name}")


            log.info("   load executed test list")

            log.info("      executing test: '${tempValue}'")

            // Only the last group sets StopLoop to T; the other branches leave it at F, so
            // dataLoop jumps back for another pass.
            if (counter == size) {
                propLoopTestStep.setPropertyValue("StopLoop", "T")
                log.info("Set Stop Loop  : T")


                return log.info("Setting the stoploop property now...")
            } else if (counter == 0) {
                log.info("Set Stop Loop  : F")
                return propLoopTestStep.setPropertyValue("StopLoop", "F")
            } else {
                log.info("Set Stop Loop  : T")
                return propLoopTestStep.setPropertyValue("StopLoop", "F")
            }
    }



    /**
     * Runs the mailbox requests, stores the session id in the project
     * and stores the id of the unread message with the given subject.
     */
    def getSessionAndEmailID(mesageSubject, log4MesageSubject) {
        def getMailboxesStoreStepName = "Get mailboxes store"
        def getPersonalMailBoxStepName = "Get personal mail box"

        log.info("Start: Get Session ID and E-Mail ID")
        // A separate runner executes the two REST steps by name, so their results can be read here
        // directly.
        def newTestRunner = new com.eviware.soapui.impl.wsdl.testcase.WsdlTestCaseRunner(testRunner.testCase, null)

        log.info("       Send Mailboxes Store Request")
        com.eviware.soapui.impl.wsdl.teststeps.RestRequestStepResult getMailboxesStoreResult = newTestRunner.runTestStepByName(getMailboxesStoreStepName)
        log.info("       Get Mailboxes Store Response")
        def response = getMailboxesStoreResult.getResponse()
        log.info("       Get URL from Response")
        def url = response.getURL().toString()
        log.info("       Get The Session ID from Response")
        // The session id is the URL text between "/Session/" and "/Hello.wssp"; for a URL ending
        // in "/Session/abc/Hello.wssp" it is "abc". It is stored as a project property so that
        // later steps can read it.
        def sessionId = url.split("/Session/")[1].split("/Hello.wssp")[0]
        testRunner.testCase.testSuite.project.setPropertyValue("sessionId", sessionId)
        log.info("       Session ID from Response is:" + testRunner.testCase.testSuite.project.getPropertyValue("sessionId"))

        log.info("       Send The Personal Mailboxes Request")
        com.eviware.soapui.impl.wsdl.teststeps.RestRequestStepResult getPersonalMailBoxResult = newTestRunner.runTestStepByName(getPersonalMailBoxStepName)

        log.info("       Get The Personal Mailboxes Response")
        def responseContent = getPersonalMailBoxResult.getResponseContent()

        log.info("${log4MesageSubject}")

        // The subject is quoted so that String.split matches it literally. Fewer than two pieces
        // means the subject does not occur in the mailbox listing.
        def allmsgs = responseContent.split(Pattern.quote(mesageSubject))
        log.info("       \tCount Messages From Response Content: " + allmsgs.size())
        if (allmsgs.size() < 2) {
            log.info("Finish: Get Session ID and E-Mail ID - with exception:")
            throw new Exception("Email was not received from messge:" + responseContent)
        } //end of if

        // The message id is the text after the first "MSG=" that follows the first subject match;
        // it is cut at the next double quote when stored below.
        def msg = allmsgs[1].split("MSG=")[1]
        log.info("           The MSG successfully extracted")

        // The icon shown before the subject is the last skin-file path in the text preceding the
        // match. Its file name, without ".gif", tells whether the message is unread.
        def coverImg = allmsgs[0].split("/SkinFiles/insiderd1/ISD_Custom/")
        log.info("           The coverImg successfully extracted length:" + coverImg.length - 1)
        def cover = coverImg[coverImg.length - 1]
        log.info("           The cover successfully extracted:")
        log.info("               The cover parsing ")
        def unreadLetter = cover.split(".gif")[0]
        log.info("               The cover parsed:" + unreadLetter)

        // Only an unread message stores messageId; a read one throws here, as a missing subject
        // does above.
        if (unreadLetter.equals("UnreadLetter")) {
            testRunner.testCase.testSuite.project.setPropertyValue("messageId", msg.split('"')[0])
            log.info("Finish: Get Session ID and E-Mail ID - with messageId: " + testRunner.testCase.testSuite.project.getPropertyValue("messageId"))
        } else {
            throw new Exception("Email was not received")
        }
    }


    /**
     * Leaves the loop when StopLoop is set, otherwise jumps back to the data source step.
     */
    def dataLoop() {

        log.info("Start Groovy Script Data Loop")

        def propTestStep = testRunner.testCase.getTestStepByName("Property–Looper")


        // StopLoop is written by dataSourceNextValue.
        def endLoop = propTestStep.getPropertyValue("StopLoop").toString()

        // "T", "True" and "true" end the loop; any other value, including "F", sends control back.
        if (endLoop.toString() == "T" || endLoop.toString() == "True" || endLoop.toString() == "true") {
            log.info("Exit Groovy Data Source Looper")
            return null
        } else {
            log.info("Go To Groovy Script–DataSource")
            // The target step name must be spelled with the same en dash that the step's name
            // uses.
            return testRunner.gotoStepByName("Groovy Script–DataSource")
        }
    }


    /**
     * Reads the config sheet: the first row sets the request template and the test count,
     * the other rows are kept in the context as the test suite parameters.
     */
    def fillProperties() {
        // projectPath is the folder of the project file; ExcelReader opens the workbook relative
        // to it when it is not empty.
        def projectPath = groovyUtils.projectPath
        def requestTemplateIndex = 0
        log.info("Start: Import Config From XSL for '${sheetPageName}'")


        ExcelReader excelReader = new ExcelReader()
        // rows excludes the sheet's first two rows: one row is skipped and the other is the title
        // row.
        List rows = excelReader.readData(projectPath, configFile, sheetPageName)

        def inputDataStep = testRunner.testCase.getTestStepByName("InputData")
        def propTestStep = testRunner.testCase.getTestStepByName("Property–Looper")
        // Count starts at 1, so the first dataSourceNextValue pass picks the first group.
        propTestStep.setPropertyValue("Count", "1")

        def isFirstLine = false
        log.info("          Titles: " + excelReader.getGroupTitles())
        context.myGroupTitles = excelReader.getGroupTitles()
        def groupTestCount = null

        def myRows = new ArrayList()
        for (paramsList in rows) {
            // The first data row holds, in its first two cells, a property name and value for
            // InputData, normally the request template, and its length gives the group count.
            if (!isFirstLine) {
                log.info("          Set Request Template: " + paramsList[requestTemplateIndex] + " with value " + paramsList[requestTemplateIndex + 1])
                inputDataStep.setPropertyValue(paramsList[requestTemplateIndex], paramsList[requestTemplateIndex + 1])
                // Each group takes two cells after the leading pair, so a row of 8 cells gives 3
                // groups; a row of 7, whose last value cell was not kept, also gives 3. The row
                // length ends at its last kept cell.
                groupTestCount = (paramsList.size() + 1).intdiv(2) - 1
                log.info("          Set Test Count Value: " + groupTestCount.toString())
                inputDataStep.setPropertyValue("testGroupCount", groupTestCount.toString())
                isFirstLine = true
            } else {
                if (paramsList.size() > 0) {
                    // Later rows drop their first two cells, so group i (1-based) has its name and
                    // value at positions 2(i-1) and 2(i-1)+1. Rows with no kept cells are skipped.
                    def myParams = paramsList.drop(2)
                    log.info("          Import Group Properties: ${myParams} ")
                    myRows.add(myParams)

                }
            }
        }

        // Read back by fillRequestParams for the group picked in each pass.
        context.testSuiteParamList = myRows
        log.info("Finish: Import Config From XSL for '${sheetPageName}'")

    }


    /**
     * Sets the parameters of the currently executed test group on the InputData step
     * and, if useRequest is set, fills them into the request template.
     */
    def fillRequestParams(useRequest = true, templateParamName = "requestTemplate") {

        log.info("START : Fill Request Params")
        def propTestStep = testRunner.testCase.getTestStepByName("Property–Looper")

        log.info("Get Executed Test Type:")
        // value has the form "<index>:<group title>"
        def usedProps = propTestStep.getPropertyValue("Value").toString()

        // Only the index part is used beyond logging; a title containing a colon is cut at it.
        def parts = usedProps.split(':')
        def propIndex = parts[0]
        def propValue = parts[1]

        log.info("     Now executed test :  ${propValue}")
        // Example: Value "2:<title>" gives propIndex 1, so cells 2 and 3 of each row hold that
        // group's property name and value. These were sheet columns 4 and 5, the columns under the
        // second title.
        propIndex = propIndex.toInteger() - 1
        def inputDataStep = testRunner.testCase.getTestStepByName("InputData")

        def theTestSuiteParam = context.testSuiteParamList

        for (d in theTestSuiteParam) {
            // A Groovy list index past the end reads as null, so rows too short for this group are
            // skipped, as are empty cells.
            if (d[propIndex * 2] != null) {
                log.info("          Set Property: " + d[propIndex * 2] + " with value " + d[propIndex * 2 + 1])
                inputDataStep.setPropertyValue(d[propIndex * 2], d[propIndex * 2 + 1])
            }
        }

        def requestTemplate = inputDataStep.getPropertyValue(templateParamName)
        log.info("          Used Request Template: ${requestTemplate} from param ${templateParamName}")

        for (d in theTestSuiteParam) {
            if (d[propIndex * 2] != null && useRequest) {
                // Each "{name}" placeholder takes the group's value, quoted so that a "$" or
                // backslash in it is kept as written; a value cell that was not kept gives "".
                requestTemplate = requestTemplate.replaceAll("\\{" + d[propIndex * 2] + "\\}", Matcher.quoteReplacement(d[propIndex * 2 + 1] ?: ""))
            }
        }

        if (useRequest) {
            // "{Project_email}" is filled last from the project's email property. With useRequest
            // false, the request property is left as it was.
            requestTemplate = requestTemplate.replaceAll("\\{Project_email\\}", testRunner.testCase.testSuite.project.getPropertyValue("email"))

            log.info("          Set Request Template : " + requestTemplate)
            inputDataStep.setPropertyValue("request", requestTemplate)
        }
        log.info("Finish: Fill Request Params")

    }


    /**
     * Reads one worksheet into rows of cell strings and collects the group titles while doing so.
     */
    public class ExcelReader {
        /**
         * Titles indexed by group, filled from the title row during readData.
         */
        List<String> groupTitles = new ArrayList<String>()
        def readData(projectPath,  configFile, sheetPageName) {
            Workbook workbook = null
            // An empty project path opens configFile relative to the working directory. The file is
            // opened read-only, so closing the workbook does not write it back.
            if(projectPath.trim().length()>0) {
                workbook = WorkbookFactory.create(new File(projectPath, "/" + configFile), null, true)
            } else {
                workbook = WorkbookFactory.create(new File(configFile), null, true)
            }

            Sheet sheet = workbook.getSheet(sheetPageName)
            Iterator rowIterator = sheet.rowIterator()
            // The sheet's first row is skipped unread, so the next row read is the title row.
            // rowIterator yields only rows that exist in the file, so rows that were never created
            // are not counted.
            rowIterator.next()

            Row row = null
            def rowsData = []
            def isFirstLine = false

            while (rowIterator.hasNext()) {
                row = rowIterator.next()
                def colIndex = null
                def arrayIndex = null

                def rowData = []

                if (!isFirstLine) {
                    isFirstLine = true
                    for (Cell cell in row) {
                        colIndex = cell.getColumnIndex()
                        if (colIndex > 1) {
                            // add groups titles in array
                            def colValue = cell.getRichStringCellValue().getString()
                            if (colValue.trim().size() > 0) {
                                // Titles sit in every second column from column 2: columns 2 and 3
                                // map to index 0, columns 4 and 5 to index 1. add(index, value)
                                // needs the titles to arrive in column order with no gaps, or the
                                // index lies past the list end.
                                arrayIndex = colIndex.intdiv(2) - 1
                                groupTitles.add(arrayIndex, colValue)
                            }
                        }
                    }

                } else {
                    for (Cell cell in row) {

                        colIndex = cell.getColumnIndex()

                        switch (cell.getCellType()) {
                            case Cell.CELL_TYPE_STRING:
                                def value = cell.getRichStringCellValue().getString()
                                // Assigning past the end of a Groovy list pads it with nulls, so
                                // each value keeps its column position.
                                rowData[colIndex] = value
                                break
                            case Cell.CELL_TYPE_NUMERIC:
                                // Date-formatted numbers leave their column null, as do formula
                                // cells below.
                                if (DateUtil.isCellDateFormatted(cell)) {

                                } else {
                                    // Numbers become their double text, so 5 is stored as "5.0".
                                    def value = cell.getNumericCellValue().toString()
                                    rowData[colIndex] = value
                                }
                                break
                            case Cell.CELL_TYPE_BOOLEAN:

                                def value = cell.getBooleanCellValue().toString()
                                rowData[colIndex] = value
                                break
                            case Cell.CELL_TYPE_FORMULA:
                                break
                            default:
                                System.out.println()
                        }

                    }
                    // Each data row is added even when no cell was kept, giving an empty list that
                    // fillProperties skips.
                    rowsData << rowData
                }

            }

            workbook.close()
            return rowsData

        }

    }
}
