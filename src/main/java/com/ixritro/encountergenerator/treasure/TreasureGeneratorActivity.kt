/*
 * Generates random treasure from string-array tables picked by a tier spinner and a
 * hoard/individual radio group. A rolled table row is a comma-separated string whose fields become
 * coin rows, gem or art rows and magic item rows. onCreate wires the controls, then
 * setTreasureTable loads the tables, and only then does rollAndPopulate (clear, roll, populate)
 * run; the generate button repeats that last step. The steps share state through activity fields:
 * lootArray and coins hold the tables, treasure holds the roll, and currentCoins holds the coin
 * counts. The odd-value list loads asynchronously, so a roll made before it arrives gets no odd
 * valuable.
 */
package com.ixritro.encountergenerator.treasure

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Coins
import com.ixritro.encountergenerator.data.OddValue
import com.ixritro.encountergenerator.data.Treasure
import com.ixritro.encountergenerator.data.Values
import com.ixritro.encountergenerator.utils.currency
import com.ixritro.encountergenerator.utils.generateLootFromTable
import com.ixritro.encountergenerator.utils.getArray
import com.ixritro.encountergenerator.utils.image
import com.ixritro.encountergenerator.utils.loadOddValuesAsync
import com.ixritro.encountergenerator.utils.roll
import com.ixritro.encountergenerator.utils.rollFromTable
import com.ixritro.encountergenerator.utils.rollIndex
import kotlinx.android.synthetic.main.activity_treasure_generator.*

class TreasureGeneratorActivity : AppCompatActivity() {

    // Stays null until the async load callback sets it, and populate skips odd valuables while it
    // is null.
    private var oddValues : ArrayList<OddValue>? = null

    // Read from the radio group in setTreasureTable; populate fills the gem, art and item sections
    // only when this is true.
    private var isHoard = true
    // The tier counted from 1, set from the spinner position plus one; only odd valuables whose
    // tier is at least this are kept.
    private var currentTier = 1

    // Reused across rolls: populate overwrites each denomination, and generateOddValues may then
    // lower pp and gp before the coin rows are built.
    var currentCoins : Coins = Coins()

    var coins: List<String> = ArrayList()
    // Lateinit, so setTreasureTable must run before rollTreasure reads it; the call order in
    // onCreate ensures this.
    private lateinit var lootArray: List<String>
    // The latest roll, written by rollTreasure and read by populate.
    lateinit var treasure: Treasure

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treasure_generator)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The callback may arrive after the first roll below, so that first result can lack an odd
        // valuable.
        loadOddValuesAsync(this) {
            oddValues = it
        }

        setupInterface()
        setTreasureTable()
        rollAndPopulate()
    }

    private fun rollAndPopulate() {
        // Without clearing, each Generate tap would append rows under the previous result; the
        // odd-value wrapper is cleared separately inside generateOddValues.
        cleanLists()
        rollTreasure()
        populate()
    }

    private fun cleanLists() {
        treasure_coins_wrapper.removeAllViews()
        treasure_gems_wrapper.removeAllViews()
        treasure_items_wrapper.removeAllViews()
    }

    private fun setupInterface() {

        val dropdown = treasure_tier_picker
        val context = dropdown.context
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getArray(context, R.array.tiers))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dropdown.adapter = adapter

        treasure_button_generate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rollAndPopulate()
            }
        })

        dropdown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setTreasureTable()
                // Spinner position 0 is tier 1.
                currentTier = position + 1
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        // Changing the type only swaps tables; the shown result changes on the next Generate.
        treasure_rg_type.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, id: Int) {
                setTreasureTable()
            }
        })
    }

    private fun setTreasureTable() {
        isHoard = treasure_rg_type.checkedRadioButtonId == R.id.treasure_rb_hoard
        val pos = treasure_tier_picker.selectedItemPosition
        val lootId : Int
        val coinsId: Int
        // Positions past 2 fall to the highest tier. The loot table does not depend on the type,
        // and only the coin table does; loot is displayed only for hoards.
        when(pos){
            0 -> {
                lootId = R.array.hoard_0_4
                coinsId = if(isHoard) R.array.hoard_0_4_coins else R.array.treasure_0_4
            }
            1 -> {
                lootId = R.array.hoard_5_10
                coinsId = if(isHoard) R.array.hoard_5_10_coins else R.array.treasure_5_10
            }
            2 -> {
                lootId = R.array.hoard_11_16
                coinsId = if(isHoard) R.array.hoard_11_16_coins else R.array.treasure_11_16
            }
            else -> {
                lootId = R.array.hoard_17_20
                coinsId = if(isHoard) R.array.hoard_17_20_coins else R.array.treasure_17_00
            }
        }
        lootArray = getArray(this, lootId)
        coins = getArray(this, coinsId)
    }

    private fun rollTreasure() {
        // The row must have at least three fields: field 1 holds the gem or art entry, field 2 the
        // items, and field 0 is not read here.
        val lootRolls = lootArray.rollFromTable().split(",")
        treasure = Treasure(
                coins = coins.rollFromTable(),
                gems = if(lootRolls[1].contains("gems")) lootRolls[1] else "-",
                art = if(lootRolls[1].contains("art")) lootRolls[1] else "-",
                items = lootRolls[2]
        )
    }

    private fun populate() {
        val treasure = this.treasure
        // Fields from index 1 map in order to cp, sp, ep, gp and pp (any later index also writes
        // pp); a field containing "-" gives zero.
        val list = treasure.coins.split(",")
        for (i in 1 until list.size) {
            val value = list[i]
            val quantity = if(value.contains("-")) 0
            else value.roll()
            when(i){
                1 -> currentCoins.cp = quantity
                2 -> currentCoins.sp = quantity
                3 -> currentCoins.ep = quantity
                4 -> currentCoins.gp = quantity
                else -> currentCoins.pp = quantity
            }
        }
        // Must come before addRowsFromCoins because it can reduce pp and gp.
        oddValues?.let { generateOddValues(currentCoins)}
        addRowsFromCoins(currentCoins)

        // Individual treasure has coins only, so the other sections are hidden and filling stops.
        if(!isHoard) {
            changeGemsArtVisibility(false, false)
            changeMagicItemsVisibility(false)
            return
        }

        val hasGems = !treasure.gems.contains("-")
        if(hasGems) {
            val gemsString = treasure.gems
            // The count comes from rolling the string, the unit value from extractValue, and the
            // currency from the same string.
            addGems(gemsString.roll(), extractValue(gemsString), gemsString.currency())
        }

        val hasArt = !treasure.art.contains("-")
        if(hasArt) {
            val artString = treasure.art
            addArt(artString.roll(), extractValue(artString), artString.currency())
        }
        // Gems and art share one wrapper and label.
        changeGemsArtVisibility(hasArt, hasGems)

        val hasItems = !treasure.items.contains("-")
        if(hasItems) {
            addItems(treasure.items)
        }
        changeMagicItemsVisibility(hasItems)
    }

    // Finds a 2-4 digit amount followed by its currency and strips the two currency characters; defaults to 10
    private fun extractValue(itemString: String): Int {
        val matchResult = Regex("\\d{2,4}.(p|P|o|O)").find(itemString)
        // For "250 po" the match is "250 p", and removing the two non-digits leaves 250.
        return matchResult?.value?.replace(Regex("\\D\\D"), "")?.toInt() ?: 10
    }

    // With a 25% chance, trades part of the platinum and gold for an odd valuable the coins can pay for
    private fun generateOddValues(currentCoins: Coins) {
        // Rolls above 25 hide the section and leave the coins untouched.
        val chance = roll(100)
        if(chance > 25) {
            treasure_oddvalues_wrapper.visibility = View.GONE
            treasure_label_oddvalues.visibility = View.GONE
            return
        }else {
            treasure_oddvalues_wrapper.visibility = View.VISIBLE
            treasure_label_oddvalues.visibility = View.VISIBLE
        }
        var pp = currentCoins.pp
        var gp = currentCoins.gp
        // Counted in gold at 10 gp per platinum: 3 pp and 4 gp give 34.
        var totalValue = (pp * 10) + gp
        // Keeps valuables the coins can afford and whose tier is at least the current one.
        val values = oddValues?.filter { it.value <= totalValue && it.tier >= currentTier} ?: ArrayList()
        if(values.isEmpty()) {
            treasure_oddvalues_wrapper.visibility = View.GONE
            treasure_label_oddvalues.visibility = View.GONE
            return
        }
        val value = values[rollIndex(values.size)]
        val divisor = value.value
        // With 34 total and a price of 15, quantity is roll(2).
        var quantity = roll(totalValue / divisor)
        // Platinum pays first. With 3 pp and a price of 15, pps is 30 / 15 = 2, and pp drops by 2
        // * 15 / 10 = 3. A part of a platinum piece is paid with a whole one and the change goes
        // to gold: one at 15 takes 2 pp and gives back 5 gp.
        var pps = (pp * 10) / divisor
        if(pps > 0) {
            if(pps > quantity) pps = quantity
            quantity -= pps
            // Rounds the platinum paid up to whole coins: 2 at 15 cost 30, so (30 + 9) / 10 = 3
            // pp.
            val ppPaid = (pps * divisor + 9) / 10
            pp -= ppPaid
            gp += ppPaid * 10 - pps * divisor
        }
        var gps = 0
        if(quantity > 0) {
            // Gold covers what platinum could not. With 1 left to buy, 20 gp and a price of 15,
            // gps is 1 and gp drops to 5.
            gps = gp/divisor
            if (gps > 0) {
                if(gps > quantity) gps = quantity
                gp -= gps * divisor

            }
        }
        // The reduced coins are written back so the coin rows show what remains after the
        // purchase.
        currentCoins.pp = pp
        currentCoins.gp = gp
        val nameRow = View.inflate(this, R.layout.view_text , null)
        val nameText = nameRow.findViewById<TextView>(R.id.row_textview)
        // The shown count is pps + gps, which is lower than the rolled quantity when the coins run
        // out.
        nameText.text = "${gps + pps}x ${value.name} (${value.value}GP)"
        val descriptionRow = View.inflate(this, R.layout.view_text , null)
        val descriptionText = descriptionRow.findViewById<TextView>(R.id.row_textview)
        descriptionText.text = value.descriptions[rollIndex(value.descriptions.size)]
        // cleanLists does not touch this wrapper, so the previous valuable is removed here.
        treasure_oddvalues_wrapper.removeAllViews()
        treasure_oddvalues_wrapper.addView(nameRow)
        treasure_oddvalues_wrapper.addView(descriptionRow)
    }

    // Only nonzero denominations get a row, in cp to pp order.
    private fun addRowsFromCoins(currentCoins: Coins) {
        if(currentCoins.cp > 0)
            addCoinsRow(currentCoins.cp, Values.CP)
        if(currentCoins.sp > 0)
            addCoinsRow(currentCoins.sp, Values.SP)
        if(currentCoins.ep > 0)
            addCoinsRow(currentCoins.ep, Values.EP)
        if(currentCoins.gp > 0)
            addCoinsRow(currentCoins.gp, Values.GP)
        if(currentCoins.pp > 0)
            addCoinsRow(currentCoins.pp, Values.PP)
    }

    private fun changeMagicItemsVisibility(hasItems: Boolean) {
        val visibility = if(!hasItems) View.GONE else View.VISIBLE
        treasure_items_wrapper.visibility = visibility
        treasure_label_items.visibility = visibility
    }

    private fun changeGemsArtVisibility(hasArt: Boolean, hasGems: Boolean) {
        // The section is shown when either gems or art are present.
        val visibility = if(!hasArt && !hasGems) View.GONE else View.VISIBLE
        treasure_gems_wrapper.visibility = visibility
        treasure_label_gems.visibility = visibility
    }

    private fun addCoinsRow(quantity: Int, currency: Values) {
            val row = View.inflate(this, R.layout.view_coin , null)
            row.findViewById<TextView>(R.id.coin_currency).text = currency.name
            row.findViewById<TextView>(R.id.coin_value).text = quantity.toString()
            Glide.with(row)
                    .load(currency.image())
                    .into(row.findViewById<ImageView>(R.id.coin_image))
            treasure_coins_wrapper.addView(row)
    }

    private fun addArt(quantity: Int, value: Int, currency: Values) {
        addGemsOrArt(quantity, value, currency, true)
    }

    private fun addGems(quantity: Int, value: Int, currency: Values){
        addGemsOrArt(quantity, value, currency, false)
    }

    // The value picks the table; any unmatched value falls to the largest table. A header row is
    // added first, then one row per pair from generateLootFromTable, prefixed by its label as a
    // count.
    private fun addGemsOrArt(quantity: Int, value: Int, currency: Values, isArt: Boolean = false) {
        val list: List<String> = getArray(this,if(isArt) {
            when(value) {
                25 -> R.array.art25
                250 -> R.array.art250
                750 -> R.array.art750
                2500 -> R.array.art2500
                else -> R.array.art7500
            }
        }
        else {
            when(value) {
                10 -> R.array.gems10
                50 -> R.array.gems50
                100 -> R.array.gems100
                500 -> R.array.gems500
                1000 -> R.array.gems1000
                else -> R.array.gems5000
            }
        })

        val baseRow= View.inflate(this, R.layout.view_coin , null)
        baseRow.findViewById<TextView>(R.id.coin_currency).visibility = View.GONE
        // Joins the value, the currency enum name and the localized gems or art label.
        val headerText = "$value${currency.name} ${getString(if(isArt) R.string.art_obj else R.string.gems)}"
        baseRow.findViewById<TextView>(R.id.coin_value).text = headerText
        Glide.with(baseRow)
                .load(if(isArt) R.drawable.painting else R.drawable.gem)
                .into(baseRow.findViewById<ImageView>(R.id.coin_image))
        treasure_gems_wrapper.addView(baseRow)

        val array = generateLootFromTable(quantity, list)
        for(pair in array){
                val row = View.inflate(this, R.layout.view_text, null)
                row.findViewById<TextView>(R.id.row_textview).text = "${pair.label}x ${pair.value}"
                treasure_gems_wrapper.addView(row)
        }
    }

    private fun addItems(quantity: String) {
        // The same string gives the rolled count, and its last letter picks table A to H; any
        // other ending uses table I.
        val quantityInt = quantity.roll()

        val list: List<String> = getArray(this,when {
            quantity.endsWith("A") -> R.array.magic_items_A
            quantity.endsWith("B") -> R.array.magic_items_B
            quantity.endsWith("C") -> R.array.magic_items_C
            quantity.endsWith("D") -> R.array.magic_items_D
            quantity.endsWith("E") -> R.array.magic_items_E
            quantity.endsWith("F") -> R.array.magic_items_F
            quantity.endsWith("G") -> R.array.magic_items_G
            quantity.endsWith("H") -> R.array.magic_items_H
            else -> R.array.magic_items_I
        })

        val array = generateLootFromTable(quantityInt, list)
        for(pair in array){
            val row = View.inflate(this, R.layout.view_text, null)
            // Item entries are comma-separated, and only field 1 is shown.
            row.findViewById<TextView>(R.id.row_textview).text = "${pair.label}x ${pair.value.split(",")[1]}"
            treasure_items_wrapper.addView(row)
        }
    }

    // The Up arrow behaves like Back; other items go to the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
