/*
 * Checks the Biology Gradebook sheet: items grouped under their parents with a grade detail, and a
 * pull-to-refresh that picks up changes made on the server meanwhile. openGradebook must run
 * first; it stores the sheet and waits for the rows.
 */
package com.lanrenix.tools;

import com.lanrenix.R;
import com.lanrenix.coursehome.CourseTestCase;
import com.lanrenix.gradebook.GradebookFragment;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Test;

import server.Store;

import static org.junit.Assert.*;

public class GradebookTest extends CourseTestCase {

    private SheetActivity gradebook;

    private void openGradebook() {
        gradebook = start(SheetActivity.class, openTool(BIOLOGY, "Gradebook"));
        // rows joins row texts with "|", so this matches the quiz's title followed by its status.
        waitUntil(() -> rows(list(gradebook)).contains("Unit 1 Quiz|Graded|"));
    }

    @Test
    public void itemsAreGroupedUnderTheirParentsAndTheDetailShowsTheGrade() {
        openGradebook();
        assertEquals("Assignments|Essay: Cell Theory|Graded|Lab Report 1|Not Graded|Quizzes|Unit 1 Quiz|Graded|",
                rows(list(gradebook)));
        tapRow(list(gradebook), "Essay: Cell Theory");
        SheetActivity detail = start(SheetActivity.class, nextStarted(gradebook, SheetActivity.class));
        waitUntil(() -> shownText(detail.findViewById(android.R.id.content))
                .equals("Points|88.0/100|Grade|B+|Comments|Solid essay.|"));
        assertEquals("Essay: Cell Theory", detail.getActionBar().getTitle());
    }

    @Test
    public void pullToRefreshShowsAnItemAddedAndAGradeGivenMeanwhile() {
        openGradebook();
        synchronized (server.store()) {
            Store.GradeItem quiz = new Store.GradeItem();
            quiz.id = 8006;
            quiz.title = "Unit 2 Quiz";
            // Appended after Unit 1 Quiz at level 1, so it is expected under Quizzes.
            quiz.level = 1;
            quiz.gradable = true;
            quiz.pointsPossible = 20;
            server.store().course(BIOLOGY).gradebook.add(quiz);
            Store.Grade grade = new Store.Grade();
            grade.id = 8133;
            grade.points = 45;
            grade.letter = "A";
            grade.updated = System.currentTimeMillis();
            // Index 2 of the store list is Lab Report 1, whose row the last wait expects to turn
            // Graded; the grade is keyed by the student's user id.
            server.store().course(BIOLOGY).gradebook.get(2).grades.put(server.store().user("sstudent").id, grade);
        }
        // what the pull-to-refresh layout calls when the user pulls the list down
        ((GradebookFragment) gradebook.getSupportFragmentManager().findFragmentById(R.id.frame_layout)).onRefreshStarted(null);
        waitUntil(() -> {
            // Selecting inside the wait, on each check, scrolls the last rows in once they load.
            list(gradebook).setSelection(list(gradebook).getCount() - 1); // the user scrolls to the end
            return rows(list(gradebook)).endsWith("Quizzes|Unit 1 Quiz|Graded|Unit 2 Quiz|Not Graded|");
        });
        list(gradebook).setSelection(0);
        // Back at the top, the grade given meanwhile shows on Lab Report 1.
        waitUntil(() -> rows(list(gradebook)).startsWith("Assignments|Essay: Cell Theory|Graded|Lab Report 1|Graded|"));
    }
}
