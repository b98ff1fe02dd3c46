/*
 * Holds the project snapshot that ProjectManager parses from JSON with a default Gson, so each
 * field name must match its JSON key. prepareData copies these lists into id-keyed maps, while
 * later event methods parse single tasks, lists, views or sprints and compare their projectId with
 * projectData.id before applying them.
 */
package pm.ora.mobile.projectData;

import java.util.Date;
import java.util.List;

public class ProjectStore {
    /**
     * Its id becomes ProjectManager.projectId, and newTask, addList, updateView, newView,
     * removeView and the sprint methods drop any incoming object whose projectId differs from it.
     */
    Project projectData;
    Features features;
    /**
     * Only lists whose archived flag is false enter ProjectManager.lists, so tasks pointing at an
     * archived list appear in no list.
     */
    List<ProjectList> lists;
    List<ProjectViews> views;
    /**
     * prepareData sorts this list in place with SortByRoll before indexing it, so its order
     * changes after parsing.
     */
    List<Task> tasks;
    List<Labels> labels;
    List<Webhooks> webhooks;
    List<Members> developers;
    List<TaskTypes> taskTypes;
    List<Milestones> milestones;
    List<Sprints> sprints;

    /**
     * Returned unchanged by ProjectManager.features(); because the flags are boxed, any key
     * missing from the JSON stays null rather than false.
     */
    public class Features {
        public Integer id;
        public Integer projectId;
        public Boolean tasksGoesToTop;
        public Boolean recurringTasks;
        public Boolean lists;
        public Boolean covers;
        public Boolean kanban;
        public Boolean storyPoints;
        public Integer storyPointsComplete;
        public Boolean sprints;
        public Boolean sprintsSetup;
        public Boolean taskTypes;
        public Boolean timeline;
        public Boolean slack;
        public Boolean businessValue;
        public Boolean views;
        public Boolean checkboxes;
        public Boolean reviewTasks;
        public Boolean milestones;
        public Boolean gitlab;
        public Boolean github;
        public Boolean bitbucket;
        public Boolean zendesk;
        public Boolean chat;
        public Boolean taskRelationships;
        public Boolean invoicing;
        public Boolean hideTracking;
        public Boolean customVisibility;
        public Boolean workflow;
        public Boolean tracking;
        public Boolean visibleId;
        public Boolean googleCalendar;
        Date updatedAt;
    }

    public class Members {
        String fullName;
        String username;
        String email;
        String profilePicture;
        Integer devType;
        /**
         * ProjectManager keys its members map by this value, not by id, so lookups there need the
         * developer id.
         */
        Integer devId;
        Integer id;
        Integer projectId;
        Integer lastView;
        Integer lastList;
        Date joined;
        Date leaves;
        Boolean active;
        Date updatedAt;
    }

    public class Milestones {
        Integer id;
        Integer projectId;
        String title;
        String color;
        Boolean archived;
        Boolean complete;
        Date dueDate;
        Date createdAt;
        Date updatedAt;
    }

    public class Project {
        Integer id;
        Integer organizationId;
        Integer owner;
        String title;
        String description;
        String prefix;
        String itemName;
        String itemsName;
        String picture;
        Integer starred;
        String projectColor;
        Integer tasks;
        String backgroundPicture;
        String web;
        String backgroundStyle;
        Integer projectType;
        Boolean archived;
        Boolean defaultView;
        Boolean inviteAll;
        Integer commitsVisibility;
        Integer commentAll;
        String viewTitle;
        Date createdAt;
        Date updatedAt;
        Preferences preferences;


        public class Preferences {
            Boolean labels;
            Boolean taskTypes;
            Boolean dueDate;
            Integer availableList;
        }
    }

    public class Webhooks {
        Integer id;
        Integer projectId;
        Integer repoId;
        Integer type;
        String key;
        String repoUuid;
        String repoName;
        Boolean active;
        Date createdAt;
        Date updatedAt;
    }

    public class TaskTypes {
        Integer id;
        Integer projectId;
        String name;
        String color;
        String icon;
        Boolean initial;
        Boolean active;
        Boolean archived;
        Date updatedAt;
    }

    public class Sprints {
        public Integer id;
        public Integer projectId;
        public String title;
        public Integer duration;
        /**
         * futureSprints orders sprints by this value: "active" ones first, then "unactive" ones in
         * map order, then every other state; prepareData selects the first sprint of that order.
         */
        public String state;

        Float pointsCompleted;
        Float points;
        public Integer number;
        public Integer doneList;
        Float valueCompleted;
        Float value;
        Date createdAt;
        Date updatedAt;
        Date endDate;
        Date startDate;
        Boolean archived;
        public Integer tasks;
        public Integer tasksCompleted;
    }

    public class Observers {

    }
}
