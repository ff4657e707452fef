/*
 * Runs the app's main screen. It has a navigation drawer and two transition scenes that swap
 * inside scn_root: a seed scene for the party and setting, and a generated scene that shows the
 * resulting encounter. The seed scene fills its hero count, average level and environment fields
 * through number-picker dialogs. Generating reloads the monster libraries, builds
 * EncounterCreationDataMonster from those fields and runs AsyncGenerateEncounter. The result is
 * stored in currentEncounter before the callback moves to the generated scene, which renders it
 * and can regenerate from the same creation data. setupInterface must run before any scene setup,
 * because it creates both Scene objects.
 */
package com.ixritro.encountergenerator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.design.widget.NavigationView;
import android.support.transition.Scene;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ixritro.encountergenerator.data.Encounter;
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster;
import com.ixritro.encountergenerator.data.Monster;
import com.ixritro.encountergenerator.hazards.HazardsLibrary;
import com.ixritro.encountergenerator.monstersLibrary.MonstersLibrary;
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity;
import com.ixritro.encountergenerator.travelCalendar.TravelCalendarActivity;
import com.ixritro.encountergenerator.treasure.TreasureGeneratorActivity;
import com.ixritro.encountergenerator.utils.AsyncGenerateEncounter;
import com.ixritro.encountergenerator.utils.EncounterDifficulty;
import com.ixritro.encountergenerator.utils.EncounterGeneratedListener;
import com.ixritro.encountergenerator.utils.GeneratorUtils;
import com.ixritro.encountergenerator.utils.GeneratorUtilsKt;
import com.ixritro.encountergenerator.utils.InterfaceUtilsKt;
import com.ixritro.encountergenerator.utils.UtilsKt;
import com.ixritro.encountergenerator.view.FoldableDescriptionView;

import java.util.ArrayList;

/**
 * Three fields carry state between scenes: monsterList, encounterCreationDataMonsters and
 * currentEncounter. The view fields are looked up again on every scene setup, because each
 * transition inflates fresh views.
 */
public class MainActivityOld extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //objects
    //drawelayout - navview
    private DrawerLayout drawer;
    //drawer listener
    private ActionBarDrawerToggle toggle;

    //SCENES
    private Scene scn_seed;
    private Scene scn_generated;
    private Scene activeScene;
    /**
     * Null until the first generation, so setupSeed falls back to its default text and image while
     * it is null.
     */
    private EncounterCreationDataMonster encounterCreationDataMonsters; //from first scene to second
    private Encounter currentEncounter; //generated encounter from second scene

    //generated
    private ConstraintLayout cl_scene_encounter;
    private Button btn_g_generate;
    private Button btn_scnGenerated_back;


    //FOLDABLE LAYOUTS
    private FoldableDescriptionView generated_hazard;
    private FoldableDescriptionView generated_weather;
    private FoldableDescriptionView generated_treasure;



    //VIEWS
    //seed
    private Button btn_generate;
    private LinearLayout ll_creatureList;
    private RecyclerView rv_creature_list;
    private ViewGroup scn_root;
    private Group grp1;
    private Group grp2;
    private Group grp3;
    private ImageView iv_topheader;
    private TextView tv_heronumber;
    private TextView tv_hero_avglevel;
    private TextView tv_environment;
    //encounter
    private TextView tv_g_difficulty;
    private TextView tv_g_attitude;


    //DATA
    private ArrayList<Monster> monsterList = new ArrayList<>();

    /**
     * The order matters here: libraries load into monsterList, then setupInterface creates the
     * scenes, then the seed scene is marked active and bound without a transition.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        UtilsKt.loadLibraries(this,monsterList,null);
        UtilsKt.checkImportIntent(this);
        setupInterface(toolbar);

        // This is the seed Scene object that setupInterface has just created.
        setupScenes(scn_seed);
    }

    /**
     * Called on every entry to the seed scene, because the transition replaces the views and their
     * listeners. Each field and both of its arrow icons open the same picker.
     */
    private void setupSeed() {
        tv_heronumber = findViewById(R.id.tv_heronumber);
        tv_heronumber.setOnClickListener(view -> startPicker(R.id.tv_heronumber));
        findViewById(R.id.ivArrow1).setOnClickListener(view -> startPicker(R.id.tv_heronumber));
        findViewById(R.id.ivArrow2).setOnClickListener(view -> startPicker(R.id.tv_heronumber));

        tv_hero_avglevel = findViewById(R.id.tv_hero_avglevel);
        tv_hero_avglevel.setOnClickListener(view -> startPicker(R.id.tv_hero_avglevel));
        findViewById(R.id.ivArrow3).setOnClickListener(view -> startPicker(R.id.tv_hero_avglevel));
        findViewById(R.id.ivArrow4).setOnClickListener(view -> startPicker(R.id.tv_hero_avglevel));

        tv_environment = findViewById(R.id.tv_environment);
        tv_environment.setOnClickListener(view -> startPicker(R.id.tv_environment));
        findViewById(R.id.ivArrow5).setOnClickListener(view -> startPicker(R.id.tv_environment));
        findViewById(R.id.ivArrow6).setOnClickListener(view -> startPicker(R.id.tv_environment));
        iv_topheader = findViewById(R.id.iv_topheader);

        btn_generate = findViewById(R.id.btn_generate);
        // Generation runs asynchronously. The scene only changes once the listener receives the
        // encounter.
        btn_generate.setOnClickListener(view -> generateEncounterSeed(tv_environment.getText().toString(), encounter -> changeScene(scn_generated)));
        ImageView ivTravel = findViewById(R.id.ivTravel);
        ivTravel.setOnClickListener(view -> {
            startTravelSeed();
        });

        //SEED
        int imageName = R.drawable.forest;

        // The hero count maps to the label the picker uses, and 6 maps to "many". For example,
        // heroesNumber 3 gives R.string.three, and a value outside 1..6 keeps the "one" default.
        String numHeroesString = getString(R.string.one);
        if (encounterCreationDataMonsters != null) {
            //seed numbers
            switch (encounterCreationDataMonsters.getHeroesNumber()){
                case 1: numHeroesString = getString(R.string.one); break;
                case 2: numHeroesString = getString(R.string.two); break;
                case 3: numHeroesString = getString(R.string.three); break;
                case 4: numHeroesString = getString(R.string.four); break;
                case 5: numHeroesString = getString(R.string.five); break;
                case 6: numHeroesString = getString(R.string.many); break;
            }
            tv_heronumber.setText(numHeroesString);
            tv_hero_avglevel.setText(String.valueOf(encounterCreationDataMonsters.getHeroesLevel()));
            String envstring = encounterCreationDataMonsters.getEnvironment();
            tv_environment.setText(GeneratorUtilsKt.environmentKeyToName(this, envstring));
            // Holds the stored environment key's drawable, so the header shows the last generated
            // setting. It falls back to forest only before the first generation.
            imageName = GeneratorUtilsKt.environmentKeyToDrawableInt(scn_root.getContext(), envstring);
        }
        Glide.with(this).load(imageName)
                .apply(new RequestOptions().centerCrop())
                .into(iv_topheader);
    }

    /**
     * Generates a seed encounter only to fill encounterCreationDataMonsters. The callback runs
     * after generateEncounterSeed has assigned it, so the hero and environment values read here
     * are current.
     */
    private void startTravelSeed() {
        generateEncounterSeed(tv_environment.getText().toString(), encounter ->  {
                // Rebuilt with empty lists, so only the hero count, level and environment travel
                // to the calendar screen, not the filtered monsters.
                EncounterCreationDataMonster messageCDM = new EncounterCreationDataMonster(
                        new ArrayList<>(),
                        encounterCreationDataMonsters.getHeroesNumber(),
                        encounterCreationDataMonsters.getHeroesLevel(),
                        encounterCreationDataMonsters.getEnvironment(),
                        new ArrayList<>());
                Intent intent = new Intent(this, TravelCalendarActivity.class);
                // The receiving activity must read the same extra key and deserialize this JSON as
                // EncounterCreationDataMonster.
                intent.putExtra("encounter creation data", new Gson().toJson(messageCDM, EncounterCreationDataMonster.class));
                startActivity(intent);
            }
            );
    }

    private void setupInterface(Toolbar toolbar) {
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the fifth drawer item with an extra action view when no initiative tracker intent
        // is available.
        if(UtilsKt.getInitiativeTrackerIntent(this) == null){
            navigationView.getMenu().getItem(4).setActionView(R.layout.menu_component_needed); }
        scn_root = findViewById(R.id.scn_root);
        // Both scenes share scn_root as their container. setupScenes tells them apart by
        // reference, so these two objects must stay the ones passed around.
        scn_seed = Scene.getSceneForLayout(scn_root,R.layout.content_main_seed_constraint, MainActivityOld.this);
        scn_generated = Scene.getSceneForLayout(scn_root,R.layout.content_encounter, MainActivityOld.this);
    }

    //region scenes

    /**
     * Changes scene, setting up the corresponding interface
     * @param newScene scene to set up
     */
    private void changeScene(Scene newScene){
        // Runs the transition before setup, so findViewById resolves views from the newly inflated
        // layout.
        TransitionManager.go(newScene);
        setupScenes(newScene);
    }

    private void setupScenes(Scene newScene) {
        activeScene = newScene;

        // Only these two scenes have setup code, so any other scene would only be recorded as
        // active.
        if(activeScene == scn_seed){
            setupSeed();
        }
        else if(activeScene == scn_generated){
            setupGenerated();
        }


    }

    /**
     * Every click handler set here reads the shared fields when it fires, not when it is set up.
     * The run action therefore uses whatever currentEncounter holds at that moment.
     */
    private void setupGenerated() {
        cl_scene_encounter = findViewById(R.id.cl_scene_encounter);
        tv_g_difficulty = findViewById(R.id.tv_g_difficulty);
        tv_g_attitude = findViewById(R.id.tv_g_attitude);
        generated_hazard = findViewById(R.id.generated_hazard);


        InterfaceUtilsKt.setupEncounterInterface(this, cl_scene_encounter,monsterList, view -> {  UtilsKt.runEncounter(this, currentEncounter.getCreatures(), monsterList);  });

        //buttons
        btn_scnGenerated_back = findViewById(R.id.btn_scnGenerated_back);
        btn_scnGenerated_back.setOnClickListener(view -> changeScene(scn_seed));
        btn_g_generate = findViewById(R.id.btn_g_generate);
        // A one-element array gives the lambdas a mutable flag. After a click, further clicks are
        // ignored until the Handler resets the flag 600 ms later.
        Boolean[] canGenerate = new Boolean[]{true};
        btn_g_generate.setOnClickListener(view -> {
            if(canGenerate[0]) {
                canGenerate[0] = false;
                new Handler().postDelayed(() -> canGenerate[0] = true, 600);
                startEncounterGeneration(EncounterDifficulty.RANDOM);
            }
        });

        //evidence
        InterfaceUtilsKt.setupEncounter(  cl_scene_encounter, currentEncounter, encounterCreationDataMonsters );
    }

    //endregion

    private void generateEncounterSeed(String environmentName, EncounterGeneratedListener encounterGeneratedListener) {
            // Converts the shown environment name to its key before loading, because filtering and
            // the stored creation data use keys.
            String envString = GeneratorUtilsKt.environmentNameToKey(scn_root.getContext(), environmentName);
            UtilsKt.loadLibraries(this, monsterList, (monsterListNew) -> {
                // Reads the picker-set text at callback time. The level text must parse as an
                // integer, which holds for picker values 1..20 and for getHeroesLevel.
                int hero_num =
                        GeneratorUtils.groupNumberToInt(getBaseContext(),String.valueOf(tv_heronumber.getText()));
                int heroLevel = Integer.valueOf(String.valueOf(tv_hero_avglevel.getText()));
                //generate the encounter data
                encounterCreationDataMonsters = new EncounterCreationDataMonster(
                        UtilsKt.filterByEnvironment(monsterListNew, envString), hero_num, heroLevel, envString);
                // Assigns currentEncounter before notifying the listener, so setupGenerated,
                // reached through changeScene, renders the new encounter.
                new AsyncGenerateEncounter(MainActivityOld.this, encounterCreationDataMonsters, EncounterDifficulty.RANDOM, newEncounter -> {
                    currentEncounter = newEncounter;
                    encounterGeneratedListener.onEncounterReady(newEncounter);
                });
            });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the monster creator or library reloads monsterList, so the next
        // generation sees added or changed monsters. resultCode and data are not checked.
        if (requestCode == ConstantsKt.CODE_MONSTER_CREATOR || requestCode == ConstantsKt.CODE_MONSTER_LIBRARY) {
            UtilsKt.loadLibraries(this, monsterList, null);
        }
    }

    private void startEncounterGeneration(EncounterDifficulty difficulty) {
        // Regenerates from the stored creation data, so the filtered monsters, heroes and
        // environment stay those of the last seed generation.
        new AsyncGenerateEncounter(this, encounterCreationDataMonsters, EncounterDifficulty.RANDOM, newEncounter -> {
            currentEncounter = newEncounter;
            InterfaceUtilsKt.setupEncounter(cl_scene_encounter, currentEncounter, encounterCreationDataMonsters);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in setupInterface.
        drawer.removeDrawerListener(toggle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each case opens a screen, except the initiative tracker case, which delegates to
        // UtilsKt. An id not listed here only closes the drawer below.
        switch(id){
            case R.id.nav_init_tracker: UtilsKt.startInitiativeTracker(this); break;
            case R.id.nav_hazards_library:
                Intent hazardsIntent = new Intent(this, HazardsLibrary.class);
                startActivity(hazardsIntent); break;
            case R.id.nav_monster_library:
                Intent monstersIntent = new Intent(this, MonstersLibrary.class);
                startActivity(monstersIntent); break;
            case R.id.nav_new_monster:
                Intent newMonsterIntent = new Intent(this, NewMonsterActivity.class);
                startActivity(newMonsterIntent); break;
            case R.id.nav_treasure_gen:
                Intent treasureIntent = new Intent(this, TreasureGeneratorActivity.class);
                startActivity(treasureIntent); break;

            case R.id.nav_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(activeScene != scn_seed){
            changeScene(scn_seed);
        }else{
            super.onBackPressed();
        }
    }

    //PICKER
    private void startPicker(int viewId) {
        // Defaults to the level field, because only the environment and hero-count cases reassign
        // the target.
        TextView tv = tv_hero_avglevel;
        // Built with range 1..20. Each list case sets maxValue to its list size, so a picker value
        // always maps to index value-1. For example, with the 12 environments, picking the tenth
        // gives index 9.
        MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(this)
                .minValue(1).maxValue(20).defaultValue(1)
                .backgroundColor(ContextCompat.getColor(this, R.color.colorTransparentWhiteLight))
                .separatorColor(ContextCompat.getColor(this, R.color.colorAccent))
                .textColor(ContextCompat.getColor(this, R.color.white))
                .textSize(20)
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .build();
        ArrayList<String> values = new ArrayList<>();
        String title = null;
        boolean displayImage = false;
        switch(viewId){
            case R.id.tv_environment:
                values.add(getString(R.string.forest)); values.add(getString(R.string.mountain));
                values.add(getString(R.string.swamp)); values.add(getString(R.string.desert)); values.add(getString(R.string.arctic));
                values.add(getString(R.string.coast)); values.add(getString(R.string.aquatic)); values.add(getString(R.string.grassland));
                values.add(getString(R.string.underground)); values.add(getString(R.string.city)); values.add(getString(R.string.ruins)); values.add(getString(R.string.dungeon));
                numberPicker.setMaxValue(values.size());
                tv = tv_environment; title = getString(R.string.encounter_setting); displayImage = true; break;
            case R.id.tv_hero_avglevel:
                // Twenty entries, matching the builder's maxValue of 20, so this case leaves the
                // range as built.
                for(int i=1; i<=20;i++){
                    values.add(String.valueOf(i));
                }
                title = getString(R.string.party_avg); break;
            case R.id.tv_heronumber:
                values.add(getString(R.string.one));values.add(getString(R.string.two));values.add(getString(R.string.three));
                values.add(getString(R.string.four));values.add(getString(R.string.five));values.add(getString(R.string.six_or_more));
                numberPicker.setMaxValue(values.size());
                tv = tv_heronumber; title = getString(R.string.how_many_heroes); break;
        }

        String[] displayedValuesArray = values.toArray(new String[0]);
        numberPicker.setDisplayedValues(displayedValuesArray);
        // Copies into effectively-final locals so the dialog lambda can capture them.
        TextView finalTv = tv;
        boolean finalDisplayImage = displayImage;
        new AlertDialog.Builder(this,R.style.DialogBlackRed)
                .setTitle(title)
                .setView(numberPicker)
                .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {
                    String value = displayedValuesArray[numberPicker.getValue()-1];
                    // For the environment, the header image changes too, and the field keeps the
                    // shown name. generateEncounterSeed later converts that name to a key.
                    if(finalDisplayImage){
                        int enviroDrawable = GeneratorUtilsKt.environmentNameToDrawableInt(scn_root.getContext(),value);
                        Glide.with(this).load(enviroDrawable)
                                .apply(new RequestOptions().centerCrop())
                                .into(iv_topheader);
                    }
                    else if(value.equals(getString(R.string.six_or_more))){
                        value = getString(R.string.many);
                    }

                    finalTv.setText(value);

                }).show();

    }
}
